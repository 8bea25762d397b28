/*
 * Sets the phone up with the SIM from the sim property (default cmcc), the phone's tones and a
 * running ring server, then starts the launcher activity. It prints the screen's visible texts and
 * saves a PNG of its window, and does the same for a dialog if one is showing. Native graphics
 * mode lets draw produce real pixels for the screenshots.
 */
package com.obtatec.ringtone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.obtatec.ringtone.server.RingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does, on a phone whose SIM is chosen with -Dsim=none|cmcc|unicom|dual,
 * prints the texts on the screen and writes screenshots to target/. Run it with
 * mvn test -Dtest=StartApp -Dsim=cmcc (it is not one of the tests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String sim = System.getProperty("sim", "cmcc");
        Device.sim(sim);
        Device.tones();
        RingServer.start();
        Activity activity = Device.launch().get();
        // Runs the tasks posted during start, so dialogs and loaded texts are in place before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SIM: " + sim);
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": "
                + Device.texts(activity.getWindow().getDecorView()));
        Device.screenshot(activity.getWindow().getDecorView(), "target/screen.png");
        Dialog dialog = Device.dialog();
        // Only a dialog still showing is printed and captured.
        if (dialog != null) {
            System.out.println("Dialog: " + Device.texts(dialog.getWindow().getDecorView()));
            Device.screenshot(dialog.getWindow().getDecorView(), "target/dialog.png");
        }
        System.out.println("Screenshots in target/");
    }
}
