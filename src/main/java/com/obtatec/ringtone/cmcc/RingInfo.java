/*
 * Public-field holder for one ring's descriptive details and download state; every string starts
 * empty except mSize, which starts as "0", and mDownloadState starts at 0.
 */
package com.obtatec.ringtone.cmcc;

public class RingInfo {
    public String mId;
    public String mName;
    public String mSinger;
    public String mDuration;
    public String mLanguage;
    public String mSize;
    public String mUrl;
    public String mTga;
    public String mSavePath;
    public int mDownloadState;

    public RingInfo() {
        mId = "";
        mName = "";
        mSinger = "";
        mDuration = "";
        mLanguage = "";
        mSize = "0";
        mUrl = "";
        mTga = "";
        mSavePath = "";
        mDownloadState = 0;
    }
}
