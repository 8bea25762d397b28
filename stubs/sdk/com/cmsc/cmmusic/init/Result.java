// Stand-in for the China Mobile music SDK's Result: the result code of one SDK request
// ("000000" is success).
package com.cmsc.cmmusic.init;

public class Result {
    private final String mResCode;

    Result(String resCode) {
        mResCode = resCode;
    }

    public String getResCode() {
        return mResCode;
    }
}
