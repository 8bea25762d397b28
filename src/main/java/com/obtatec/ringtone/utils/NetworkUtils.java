/*
 * Asks ConnectivityManager for the active network and answers false when there is no manager, no
 * active network, or a network that is not yet connected.
 */
package com.obtatec.ringtone.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * True when the active network is connected. Every request is gated on it.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null, so the manager is checked before it is used.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
