/*
 * Stores one tone's id, names, their letter forms, price, validity, prelisten address and type,
 * all as strings kept exactly as given, with no parsing. toneId alone is a public field, so it can
 * be read or written directly as well as through getToneId and setToneId, which use the same
 * field.
 */
package com.obtatec.ringtone.cmcc;

/**
 * One tone of a CMCC CRBT box, filled from the toneInfo tags of a crbt/box/query reply.
 * CmccOrderedAdapter reads the id through the public field toneId.
 */
public class ToneInfo {
    /**
     * Public and without the m prefix, unlike the other fields; renaming it breaks every direct
     * read.
     */
    public String toneId;
    private String mToneName;
    private String mToneNameLetter;
    private String mSingerName;
    private String mSingerNameLetter;
    /**
     * Kept as text, unlike ResponseInfo's int price, so whatever form the reply uses is passed on
     * unchanged.
     */
    private String mPrice;
    private String mToneValidDay;
    private String mTonePrelistenAddress;
    private String mToneType;

    public String getToneId() {
        return toneId;
    }

    public void setToneId(String toneId) {
        this.toneId = toneId;
    }

    public String getToneName() {
        return mToneName;
    }

    public void setToneName(String toneName) {
        mToneName = toneName;
    }

    public void setToneNameLetter(String toneNameLetter) {
        mToneNameLetter = toneNameLetter;
    }

    public String getSingerName() {
        return mSingerName;
    }

    public void setSingerName(String singerName) {
        mSingerName = singerName;
    }

    public void setSingerNameLetter(String singerNameLetter) {
        mSingerNameLetter = singerNameLetter;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    public String getToneValidDay() {
        return mToneValidDay;
    }

    public void setToneValidDay(String toneValidDay) {
        mToneValidDay = toneValidDay;
    }

    public String getTonePrelistenAddress() {
        return mTonePrelistenAddress;
    }

    public void setTonePrelistenAddress(String tonePrelistenAddress) {
        mTonePrelistenAddress = tonePrelistenAddress;
    }

    public void setToneType(String toneType) {
        mToneType = toneType;
    }
}
