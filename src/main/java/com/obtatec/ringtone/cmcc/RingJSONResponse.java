/*
 * Public-field holder for one ring. result2List in RequestService fills mRingId, mDueDate, mPrice,
 * mRingName, mSingerName and mPlayUrl from MusicInfo tags and leaves the other fields null.
 */
package com.obtatec.ringtone.cmcc;

public class RingJSONResponse {

    public static final String KEY_RING = "cs";

    public String mDuration;
    public String mRingId;
    public String mRingName;
    public String mImageUrl;
    public String mPrice;
    public String mDueDate;
    public String mSize;
    public String mPlayUrl;
    public String mRingProvider;
    public String mTga;
    public String mSongId;
    public String mPlatformId;
    public String mActionType;
    public String mActionUrl;
    public String mCustomDate;
    public String mSingerName;
    public String mPrelistenTimes;
}
