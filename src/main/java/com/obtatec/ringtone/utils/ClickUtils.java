/*
 * The time stamp is static and shared by every caller in the process, so a tap on one button also
 * blocks a tap on any other button within the window.
 */
package com.obtatec.ringtone.utils;

public class ClickUtils {
    /**
     * Milliseconds within which a second tap counts as a repeat, as in MainActivity's guard.
     */
    private static final long FAST_CLICK_SPACE = 1000;
    private static long sLastClickTime;

    /**
     * True when called again within FAST_CLICK_SPACE of the last accepted call, so the tap is
     * ignored. Only an accepted call moves the window.
     */
    public static boolean isFastDoubleClick() {
        // Wall-clock time: if the clock is set back, the difference turns negative and every call
        // counts as a repeat until the time passes the stored time plus the window.
        long time = System.currentTimeMillis();
        if (time - sLastClickTime < FAST_CLICK_SPACE) {
            return true;
        }
        sLastClickTime = time;
        return false;
    }
}
