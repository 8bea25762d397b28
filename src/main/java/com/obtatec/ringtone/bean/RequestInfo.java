/*
 * A plain holder with no checks: every field is null until its setter runs, and the getters return
 * exactly what was stored.
 */
package com.obtatec.ringtone.bean;

import com.obtatec.ringtone.cmcc.ResponseInfo;

import java.util.HashMap;

/**
 * A CRBT-box query for one SIM: its IMSI, its phone number and the reply keyed by that IMSI
 * (a null reply means the request failed).
 */
public class RequestInfo {
    private String mImsi;
    private String mNumber;
    /**
     * Keyed by IMSI, so one map can hold the replies of several SIMs. The getter returns this map
     * itself, so a caller's changes show here too.
     */
    private HashMap<String, ResponseInfo> mImsiResponseInfoMap;

    public String getImsi() {
        return mImsi;
    }

    public void setImsi(String imsi) {
        mImsi = imsi;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public HashMap<String, ResponseInfo> getImsiResponseInfoMap() {
        return mImsiResponseInfoMap;
    }

    public void setImsiResponseInfoMap(HashMap<String, ResponseInfo> imsiResponseInfoMap) {
        mImsiResponseInfoMap = imsiResponseInfoMap;
    }
}
