// Stand-in for the Amigo ROM's product configuration: the User-Agent text of the device.
package com.amigo.utils;

import android.os.Build;

public class ProductConfiguration {
    public static String getUAString() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android/" + Build.VERSION.RELEASE;
    }
}
