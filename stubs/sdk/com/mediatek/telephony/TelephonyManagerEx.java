// Stand-in for MediaTek's TelephonyManagerEx: per-slot subscriber ids, answered from the platform
// TelephonyManager of the running application. Only slot 0 exists here.
package com.mediatek.telephony;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyManagerEx {
    private static final TelephonyManagerEx sDefault = new TelephonyManagerEx();

    public static TelephonyManagerEx getDefault() {
        return sDefault;
    }

    public String getSubscriberId(int slotId) {
        if (slotId != 0) {
            return null;
        }
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return null;
        }
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        try {
            return tm.getSubscriberId();
        } catch (SecurityException e) {
            // No READ_PHONE_STATE: the id cannot be read.
            return null;
        }
    }
}
