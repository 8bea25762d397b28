// Stand-in for the China Mobile music SDK's GetAppInfoInterface: the values the app puts in its
// OEPAUTH Authorization header, read from the device where the device has them.
package com.cmsc.cmmusic.init;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class GetAppInfoInterface {
    // Fixed values of this stand-in; there is no registered China Mobile app here.
    private static final String APP_ID = "000000000000";
    private static final String SIGN = "stand-in";
    private static final String SDK_VERSION = "1.0";

    public static String getIMSI2(String imsi, Context context) {
        return imsi;
    }

    public static String getIMSI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = null;
        try {
            imsi = tm == null ? null : tm.getSubscriberId();
        } catch (SecurityException e) {
            // No READ_PHONE_STATE: the id cannot be read.
        }
        return imsi == null ? "" : imsi;
    }

    public static String getAppid(Context context) {
        return APP_ID;
    }

    public static String getSign(Context context) {
        return SIGN;
    }

    // "WIFI", "MOBILE" and so on for the active network, "" when there is none.
    public static String getNetMode(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || info.getTypeName() == null ? "" : info.getTypeName();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }
}
