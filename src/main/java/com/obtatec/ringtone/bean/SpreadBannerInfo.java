/*
 * Plain holder of a banner's id, name, image path, action type and action URL.
 */
package com.obtatec.ringtone.bean;

public class SpreadBannerInfo {
    public String mBannerId;
    public String mActionUrl;
    public String mBannerName;
    public String mImagePath;
    public String mActionType;
}
