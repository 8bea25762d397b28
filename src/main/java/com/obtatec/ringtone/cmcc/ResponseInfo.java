/*
 * A plain holder for one reply: the result code and message that ResponseInterface asks for, an
 * order state, tone details, pricing and the tones of a box. The parsers call the setters with
 * values already converted to these types; nothing here parses, checks ranges or copies. Getters
 * return the stored values unchanged.
 */
package com.obtatec.ringtone.cmcc;

import java.util.ArrayList;

/**
 * Result of one CMCC or ring-server request, filled by JSONRequestHelper and RequestService.
 * Strings start null and numbers 0 until the reply sets them.
 */
public class ResponseInfo implements ResponseInterface {
    private String mResCode;
    private String mResMsg;
    /**
     * Stays 0 until set, so a reply that carries no state reads the same as one that gives 0.
     */
    private int mState;
    private String mUrl;
    private String mValidate;
    /**
     * An int, so a price that arrives as text must be converted before setPrice; it stays 0 when
     * the reply has none.
     */
    private int mPrice;
    private String mUseDay;
    private String mRequestRingId;
    private String mToneId;
    private int mSize;
    private String mFormat;
    private int mDuration;
    private String mMimetype;
    private int mBitrate;
    private String mLyricsUrl;
    /**
     * Stays null, not empty, until setToneInfoList runs, so readers must check for null. The
     * getter returns this list itself, not a copy.
     */
    private ArrayList<ToneInfo> mToneInfoList;

    @Override
    public String getResCode() {
        return mResCode;
    }

    public void setResCode(String resCode) {
        mResCode = resCode;
    }

    @Override
    public String getResMsg() {
        return mResMsg;
    }

    public void setResMsg(String resMsg) {
        mResMsg = resMsg;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getValidate() {
        return mValidate;
    }

    public void setValidate(String validate) {
        mValidate = validate;
    }

    public int getPrice() {
        return mPrice;
    }

    public void setPrice(int price) {
        mPrice = price;
    }

    public void setUseDay(String useDay) {
        mUseDay = useDay;
    }

    public void setRequestRingId(String requestRingId) {
        mRequestRingId = requestRingId;
    }

    public String getToneId() {
        return mToneId;
    }

    public void setToneId(String toneId) {
        mToneId = toneId;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setMimetype(String mimetype) {
        mMimetype = mimetype;
    }

    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    public void setLyricsUrl(String lyricsUrl) {
        mLyricsUrl = lyricsUrl;
    }

    public ArrayList<ToneInfo> getToneInfoList() {
        return mToneInfoList;
    }

    public void setToneInfoList(ArrayList<ToneInfo> toneInfoList) {
        mToneInfoList = toneInfoList;
    }
}
