/*
 * Drives the launcher screen through its consent dialog and its two tap zones for each SIM setup.
 * Each test picks the SIM with Device.sim or Device.launchAfterConsent, launches, then checks
 * which screen the activity asked for with Device.startedClass, which consumes that intent.
 * Preferences persist between launches within one test, so a later launch sees the consent an
 * earlier one saved. Tests that launch more than once rely on that ordering.
 */
package com.obtatec.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.obtatec.ringtone.bell.BellActivity;
import com.obtatec.ringtone.unicom.UnicomRingtoneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs the tasks already posted to the main looper, such as work queued by a dialog button.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the main screen in its upper (bell) or lower (carrier) half. */
    private static void tap(Activity activity, boolean upper) {
        View root = activity.findViewById(R.id.root_layout);
        // 5 px from the top or bottom edge of the laid-out root, inside the chosen half.
        float y = upper ? 5 : root.getHeight() - 5;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap. Both go through
        // dispatchTouchEvent, so the screen's own touch handling sees them as from a finger.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
    }

    @Test
    public void firstLaunchAsksConsentAndRemembersATickedBox() throws Exception {
        Device.sim("cmcc");
        Activity first = Device.launch().get();
        AlertDialog dialog = (AlertDialog) Device.dialog();
        // Before consent the about button stays hidden.
        assertFalse(first.findViewById(R.id.about_button).isShown());
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(first.findViewById(R.id.about_button).isShown());
        assertEquals(Device.app().getString(R.string.cmcc_ringtone_text),
                ((android.widget.TextView) first.findViewById(R.id.ringtone_text)).getText().toString());

        // This second launch runs with the box ticked, so no dialog appears.
        Device.launch();
        assertNull(Device.dialog());
    }

    @Test
    public void consentWithoutTheBoxIsAskedAgainAndLeavingFinishes() throws Exception {
        Device.sim("cmcc");
        Device.launch();
        AlertDialog dialog = (AlertDialog) Device.dialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Activity second = Device.launch().get();
        AlertDialog again = (AlertDialog) Device.dialog();
        // A new dialog object: the second launch asked again rather than reusing the first one.
        assertTrue(again != dialog);
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void upperHalfOpensTheBellScreenAndLowerHalfTheCarrierScreen() throws Exception {
        Activity activity = Device.launchAfterConsent("unicom");
        tap(activity, true);
        assertEquals(BellActivity.class.getName(), Device.startedClass(activity));
        // A fresh launch for each tap, with the carrier switched in between; the CMCC screen is
        // also where the about button is checked.
        activity = Device.launchAfterConsent("unicom");
        tap(activity, false);
        assertEquals(UnicomRingtoneActivity.class.getName(), Device.startedClass(activity));
        activity = Device.launchAfterConsent("cmcc");
        tap(activity, false);
        assertEquals(CmccRingtoneActivity.class.getName(), Device.startedClass(activity));
        activity.findViewById(R.id.about_button).performClick();
        assertEquals(AboutActivity.class.getName(), Device.startedClass(activity));
    }

    @Test
    public void twoCarriersOfferTheChooser() throws Exception {
        Activity activity = Device.launchAfterConsent("dual");
        // With two carriers the label still shows the CMCC text.
        assertEquals(Device.app().getString(R.string.cmcc_ringtone_text),
                ((android.widget.TextView) activity.findViewById(R.id.ringtone_text)).getText().toString());
        tap(activity, false);
        AlertDialog chooser = (AlertDialog) Device.dialog();
        assertEquals(Device.app().getString(R.string.unicom_ringtone),
                ((android.widget.TextView) chooser.findViewById(R.id.second_text)).getText().toString());
        // Picking the second entry of the chooser opens the Unicom screen and closes the chooser.
        chooser.findViewById(R.id.second_item).performClick();
        assertEquals(UnicomRingtoneActivity.class.getName(), Device.startedClass(activity));
        assertNull(Device.dialog());
    }

    @Test
    public void aSimGoneSinceStartGivesAToast() throws Exception {
        Activity activity = Device.launchAfterConsent("cmcc");
        // The SIM is removed after launch, so only the check made at tap time finds none.
        Device.sim("none");
        tap(activity, false);
        assertNull(Device.startedClass(activity));
        assertEquals(Device.app().getString(R.string.toast_no_sim_card), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noSimAtStartGoesStraightToTheBellScreen() throws Exception {
        Activity activity = Device.launchAfterConsent("none");
        // With no SIM the bell screen is asked for during start, and the launcher finishes without
        // a tap.
        assertEquals(BellActivity.class.getName(), Device.startedClass(activity));
        assertTrue(activity.isFinishing());
    }
}
