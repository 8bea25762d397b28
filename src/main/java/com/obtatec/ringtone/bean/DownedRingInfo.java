/*
 * Plain holder of a downloaded ring's id, name, size, singer and saved path.
 */
package com.obtatec.ringtone.bean;

public class DownedRingInfo {
    public String mId;
    public String mName;
    public String mSize;
    public String mSinger;
    public String mSavedPath;
}
