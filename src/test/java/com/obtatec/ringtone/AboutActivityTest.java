/*
 * Drives the about screen and the upgrade check under Robolectric. Each test starts from the main
 * screen after consent with the cmcc variant. FactoryAppUpgrade.offerNewVersion decides what a
 * check finds: with no offer, no new version; with a version and notes, an offer whose notes the
 * dialog shows. Background work is awaited with Device.waitFor or by idling the main looper before
 * asserting.
 */
package com.obtatec.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.obtatec.appupgrade.common.FactoryAppUpgrade;
import com.obtatec.ringtone.feedback.ConversationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Runs after every test, pass or fail, so an offer set in one test never reaches the next.
     */
    @After
    public void withdrawOffer() {
        FactoryAppUpgrade.offerNewVersion(null, null);
    }

    private static String str(int id) {
        return Device.app().getString(id);
    }

    /**
     * Device.next returns the screen that the About tap started, so the test works on the real
     * about activity.
     */
    private static Activity openAbout() throws Exception {
        Activity main = Device.launchAfterConsent("cmcc");
        main.findViewById(R.id.about_button).performClick();
        return Device.next(main);
    }

    /**
     * Collects every text in the latest dialog's window, so a title or release notes can be found
     * wherever the layout puts them.
     */
    private static List<String> dialogTexts() {
        return Device.texts(Device.dialog().getWindow().getDecorView());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheClauseAndTheFeedback() throws Exception {
        Activity about = openAbout();
        // The label string followed directly by 1.0, with no space between them.
        assertEquals(str(R.string.about_current_version) + "1.0",
                ((TextView) about.findViewById(R.id.about_current_version)).getText().toString());

        // The clause link is a ClickableSpan inside the text, and performClick on the TextView
        // would not reach it, so the first span is clicked directly.
        TextView clause = (TextView) about.findViewById(R.id.clause);
        ((Spanned) clause.getText()).getSpans(0, clause.length(), ClickableSpan.class)[0].onClick(clause);
        Activity clauseScreen = Device.next(about);
        assertEquals(ClauseActivity.class, clauseScreen.getClass());
        assertEquals(str(R.string.user_clause), clauseScreen.getActionBar().getTitle());
        assertFalse(Device.texts(clauseScreen.findViewById(android.R.id.content)).isEmpty());

        about.findViewById(R.id.user_question).performClick();
        // Feedback is only checked as the intent that was started; ConversationActivity itself is
        // not run.
        assertEquals(ConversationActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void manualCheckTellsNoNewVersionOffersANewOneAndReportsAnError() throws Exception {
        Activity about = openAbout();
        final View row = about.findViewById(R.id.check_upgrade);
        View spinner = about.findViewById(R.id.check_upgrade_progress);
        // While a check runs the row is disabled and the spinner shown, so a second tap cannot
        // start a second check.
        row.performClick();
        assertFalse(row.isEnabled());
        assertTrue(spinner.isShown());
        // With no offer set, the check ends, re-enables the row and reports no new version.
        Device.waitFor(row::isEnabled);
        assertEquals(str(R.string.upgrade_no_new_version), ShadowToast.getTextOfLatestToast());
        assertFalse(spinner.isShown());

        // Offers 1.1 over the installed 1.0; both the dialog title and the given notes must
        // appear.
        FactoryAppUpgrade.offerNewVersion("1.1", "Faster downloads");
        row.performClick();
        Device.waitFor(() -> Device.dialog() != null);
        assertTrue(dialogTexts().contains(str(R.string.upgrade_new_version_title)));
        assertTrue(dialogTexts().contains("Faster downloads"));
        Device.dialog().dismiss();

        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the third check fail, which must end in the error
        // toast and not the no-new-version one.
        shadowOf(cm).setActiveNetworkInfo(null);
        row.performClick();
        Device.waitFor(row::isEnabled);
        assertEquals(str(R.string.upgrade_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewVersionAtLaunchIsDownloadedAndInstalledOrPutOff() throws Exception {
        // Set before launch, so the check the main screen runs at start-up finds the offer without
        // any tap.
        FactoryAppUpgrade.offerNewVersion("2.0", "New ring-back tones");
        final Activity main = Device.launchAfterConsent("cmcc");
        Device.waitFor(() -> Device.dialog() != null);
        assertTrue(dialogTexts().contains("New ring-back tones"));
        ((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda store the intent it finds, because locals captured
        // by a lambda must be effectively final. The positive button is expected to lead to an
        // installer intent with the APK MIME type.
        final Intent[] install = new Intent[1];
        Device.waitFor(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());

        // The offer is still set, so a second launch shows the dialog again; this time the
        // negative button must only close it.
        Device.launchAfterConsent("cmcc");
        Device.waitFor(() -> Device.dialog() != null);
        ((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs pending main-thread work so the dismiss has taken effect before checking that no
        // dialog remains.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Device.dialog());
    }
}
