/*
 * Drives the bell screen under Robolectric with no active network, covering the local tone list,
 * playback, setting tones through the setting dialog and the slot chooser, single and batch
 * deletion, and the ringtone-picker mode. Every test builds the activity through start(), which
 * runs setup and visible and then drains the main looper, so anything posted during startup has
 * run before the assertions. The helpers find rows by their shown text and read media rows and the
 * default ringtone through the content resolver. awaitDeleted polls the looper while the
 * background delete work finishes. setUp runs before each test and keeps in mSong the file that
 * Device.tones() returns.
 */
package com.obtatec.ringtone.bell;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obtatec.ringtone.Device;
import com.obtatec.ringtone.MainActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.settings.AudioProfileUtils;
import com.obtatec.ringtone.settings.SelectSlotActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class BellActivityTest {
    /**
     * The file that the single-delete and batch tests expect to be gone or kept after the "Summer
     * Song" row is deleted.
     */
    private File mSong;

    @Before
    public void setUp() throws Exception {
        mSong = Device.tones();
        // Without a network the bell screen opens on its local page.
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * Runs every task already queued on the main looper; tests call it after each click so work
     * posted by the activity has run before they assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expectations are built from the app's own string resources, so they match whatever text the
     * screen shows rather than fixed literals.
     */
    private static String s(int id) {
        return Device.app().getString(id);
    }

    /**
     * setup() takes the activity through create, start and resume, and visible() attaches its
     * window so views can be clicked; the idle afterwards lets anything posted during startup run.
     */
    private static ActivityController<BellActivity> start(Intent intent) {
        ActivityController<BellActivity> controller = Robolectric.buildActivity(BellActivity.class, intent)
                .setup().visible();
        idle();
        return controller;
    }

    private static BellActivity open() {
        return start(new Intent(Device.app(), BellActivity.class)).get();
    }

    /** The bell screen as another app's ringtone picker for that type, with the current tone. */
    private static BellActivity picker(int type, Uri existing) {
        // The existing tone may be null, as the notification and alarm picker checks pass.
        return start(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing)).get();
    }

    /** The names in the local list, in order (durations left out). */
    private static List<String> names(Activity activity) {
        // Device.texts gives every text in the list in display order; texts of two digits, a colon
        // and two digits, such as "00:30", count as durations and are dropped, leaving only
        // section titles and tone names.
        List<String> names = new ArrayList<String>();
        for (String text : Device.texts(activity.findViewById(R.id.local_list))) {
            if (!text.matches("\\d\\d:\\d\\d")) {
                names.add(text);
            }
        }
        return names;
    }

    /** The list row showing that name. */
    private static View row(Activity activity, String name) {
        return Device.row((ListView) activity.findViewById(R.id.local_list), name);
    }

    /** Taps a row's setting button, past the app's double-tap guard. */
    private static void tapSetting(Activity activity, String name) {
        // Without this, a second setting tap in the same test could fall inside the guard's window
        // and be ignored.
        Device.pastDoubleTap();
        row(activity, name).findViewById(R.id.op_bttn).performClick();
        idle();
    }

    /** Picks the setting dialog's item (0 phone call, 1 MMS). */
    private static void choose(int item) {
        // Device.dialog() is the dialog currently showing; the idle afterwards lets the work the
        // choice posts complete.
        shadowOf((AlertDialog) Device.dialog()).clickOnItem(item);
        idle();
    }

    /** The slot chooser that the phone-call choice on that row opens. */
    private static SelectSlotActivity slotChooser(BellActivity activity, String name) {
        // On a dual-slot setup the phone-call choice starts SelectSlotActivity instead of setting
        // the tone. Robolectric only records that intent, so the helper builds the activity from
        // the recorded intent itself.
        tapSetting(activity, name);
        choose(0);
        return Robolectric.buildActivity(SelectSlotActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().visible().get();
    }

    /** The media row of a file name, or null. */
    private static Uri uri(Uri table, String displayName) {
        // Matches on _display_name and takes the first row, appending its _id to the table;
        // "Summer Song.mp3" in the external table yields the external audio table Uri ending in
        // that row's id. The result is null when no row matches, and the cursor is closed by the
        // try block.
        try (Cursor c = Device.app().getContentResolver().query(table, new String[] { "_id" },
                "_display_name=?", new String[] { displayName }, null)) {
            return c.moveToFirst() ? Uri.withAppendedPath(table, c.getString(0)) : null;
        }
    }

    /**
     * Reads the system default phone ringtone; the silence test expects null here.
     */
    private static Uri ringtone() {
        return RingtoneManager.getActualDefaultRingtoneUri(Device.app(), RingtoneManager.TYPE_RINGTONE);
    }

    /** Runs the main looper until the delete threads have removed the media row (and the file, when it goes) and no progress dialog shows. */
    private static void awaitDeleted(File file, boolean fileGoes) throws InterruptedException {
        // Deletion runs off the main thread, so the loop alternates a 10 ms sleep with draining
        // the main looper until the media row is gone, the file is gone when fileGoes is true, and
        // no ProgressDialog shows. At 500 rounds the wait is capped near five seconds, and the
        // caller's assertions then report whatever did not finish. fileGoes is false when the box
        // was unticked, so a kept file never holds the loop.
        idle();
        for (int i = 0; i < 500 && (uri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file.getName()) != null
                || fileGoes && file.exists() || Device.dialog() instanceof ProgressDialog); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** A second device-memory song, scanned into the media table. */
    private static File autumn() throws Exception {
        // Scanning gives the song a media row, so it appears as a second device-memory row beside
        // "Summer Song".
        File autumn = Device.mp3(new File(Environment.getExternalStorageDirectory(), "Music/Autumn Song.mp3"), 2);
        MediaScannerConnection.scanFile(Device.app(), new String[] { autumn.getPath() }, null, null);
        return autumn;
    }

    /** Unticks the delete dialog's "Also delete the file" box and confirms. */
    private static void deleteKeepingTheFile() {
        // The box starts ticked, which the assertion checks. One click unticks it before
        // confirming, so the delete removes only the media row and leaves the file on storage.
        AlertDialog dialog = (AlertDialog) Device.dialog();
        CheckBox box = (CheckBox) dialog.findViewById(R.id.checkbox);
        assertTrue(box.isChecked());
        box.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * String.valueOf turns a missing title into "null", so a comparison fails with a message
     * rather than a NullPointerException.
     */
    private static String title(Activity activity) {
        return String.valueOf(activity.getActionBar().getTitle());
    }

    @Test
    public void withoutNetworkTheScreenOpensOnTheLocalTabWithBatchDelete() {
        BellActivity activity = open();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(2, activity.getActionBar().getTabCount());
        String[] tabs = activity.getResources().getStringArray(R.array.main_tab);
        assertEquals(tabs[0], activity.getActionBar().getTabAt(0).getText());
        assertEquals(tabs[1], activity.getActionBar().getTabAt(1).getText());
        assertEquals(0, pager.getCurrentItem());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNull(menu.findItem(R.id.search));
        assertTrue(menu.findItem(R.id.diy).isVisible());
        assertTrue(menu.findItem(R.id.online_bell).isVisible());
        assertTrue(menu.findItem(R.id.delete_batch).isEnabled());

        // Switching to the second tab disables batch delete and returning enables it again, so the
        // menu follows the selected page each time.
        activity.getActionBar().getTabAt(1).select();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(menu.findItem(R.id.delete_batch).isEnabled());
        activity.getActionBar().getTabAt(0).select();
        idle();
        assertTrue(menu.findItem(R.id.delete_batch).isEnabled());
    }

    @Test
    public void theLocalListShowsSilenceDeviceMemoryAndTheSystemSectionsUnderLocalNames() {
        assertEquals(asList(s(R.string.bell_silent_type), s(R.string.local_bell_memory_device), "Summer Song",
                s(R.string.local_bell_sys_notif), s(R.string.ringtone_Amigo_Tune), s(R.string.ringtone_Free_To_Fly),
                s(R.string.local_bell_sys_mms), s(R.string.notif_Pizzicato), s(R.string.notif_Celesta)),
                names(open()));
    }

    @Test
    public void aTapPlaysTheRowATapAgainStopsItAndLeavingStopsIt() {
        ActivityController<BellActivity> controller = start(new Intent(Device.app(), BellActivity.class));
        BellActivity activity = controller.get();
        String name = s(R.string.ringtone_Amigo_Tune);
        // The shared MediaPlayerManager instance reports what the row taps started or stopped.
        MediaPlayerManager player = MediaPlayerManager.getInstance(activity);

        row(activity, name).findViewById(R.id.crbt_item).performClick();
        idle();
        assertTrue(player.isPlaying());
        View playing = row(activity, name).findViewById(R.id.play_button);
        assertEquals(View.VISIBLE, playing.getVisibility());
        // The animation is checked only after the looper clock moves 100 ms, so the test does not
        // require it to run at the instant of the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(((AnimationDrawable) playing.getBackground()).isRunning());

        row(activity, name).findViewById(R.id.crbt_item).performClick();
        idle();
        assertFalse(player.isPlaying());
        assertEquals(View.GONE, row(activity, name).findViewById(R.id.play_button).getVisibility());

        // A third tap plays again, so pausing the activity below has something to stop; pausing
        // stops playback without any tap.
        row(activity, name).findViewById(R.id.crbt_item).performClick();
        idle();
        assertTrue(player.isPlaying());
        controller.pause();
        assertFalse(player.isPlaying());
    }

    @Test
    public void settingARowAsPhoneRingtoneSetsTheSystemRingtone() throws Exception {
        BellActivity activity = open();
        tapSetting(activity, "Summer Song");
        AlertDialog dialog = (AlertDialog) Device.dialog();
        assertEquals(s(R.string.dialog_title_setting), shadowOf(dialog).getTitle().toString());
        assertEquals(s(R.string.dialog_radiobtn_phone_call), dialog.getListView().getAdapter().getItem(0));
        assertEquals(s(R.string.dialog_radiobtn_mms), dialog.getListView().getAdapter().getItem(1));
        choose(0);
        assertEquals(uri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Summer Song.mp3"), ringtone());
        assertEquals(s(R.string.setting_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheAudioProfileServiceNotRunningThePhoneRingtoneIsStillSet() throws Exception {
        // The "audioprofile_service" is marked unavailable before the screen opens, so the
        // phone-call choice must reach the system setting and toast success without it.
        ShadowServiceManager.setServiceAvailability("audioprofile_service", false);
        BellActivity activity = open();
        tapSetting(activity, "Summer Song");
        choose(0);
        assertEquals(uri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Summer Song.mp3"), ringtone());
        assertEquals(s(R.string.setting_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSilentRowSetsSilence() throws Exception {
        // The test starts from a real ringtone, AmigoTune.ogg in the internal table, so a null
        // result shows the silent row cleared it rather than it never being set.
        Settings.System.putString(Device.app().getContentResolver(), Settings.System.RINGTONE,
                uri(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "AmigoTune.ogg").toString());
        BellActivity activity = open();
        tapSetting(activity, s(R.string.bell_silent_type));
        choose(0);
        assertNull(ringtone());
    }

    @Test
    public void onADualSlotPhoneTheChosenSlotGetsTheTone() throws Exception {
        // With both properties overridden to "yes", the phone-call choice opens the slot chooser.
        // Slot 1 shows the system ringtone's name, "Summer Song", set just below, and slot 2 shows
        // the silence text. Picking slot 1 sets AmigoTune, toasts success and finishes the
        // chooser.
        ShadowSystemProperties.override("ro.gn.gemini.support", "yes");
        ShadowSystemProperties.override("ro.gn.gemini.ringtone.support", "yes");
        RingtoneManager.setActualDefaultRingtoneUri(Device.app(), RingtoneManager.TYPE_RINGTONE,
                uri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Summer Song.mp3"));
        BellActivity activity = open();
        SelectSlotActivity slots = slotChooser(activity, s(R.string.ringtone_Amigo_Tune));
        assertEquals("Summer Song", ((TextView) slots.findViewById(R.id.slot1_ring)).getText().toString());
        assertEquals(s(R.string.bell_silence), ((TextView) slots.findViewById(R.id.slot2_ring)).getText().toString());

        slots.findViewById(R.id.layout_slot1).performClick();
        idle();
        assertEquals(uri(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "AmigoTune.ogg"), ringtone());
        assertEquals(s(R.string.setting_success), ShadowToast.getTextOfLatestToast());
        assertTrue(slots.isFinishing());
    }

    @Test
    public void theMessageToneAndTheSecondSimsRingtoneAreKeptByTheAudioProfileService() throws Exception {
        // The MMS choice stores "Summer Song" under AudioProfileUtils key 32 and leaves the system
        // ringtone at AmigoTune. The dual-slot properties are set only after that step, so the
        // first part runs single-slot. Slot 2 then stores FreeToFly under key 16, and the system
        // ringtone stays AmigoTune throughout.
        Uri amigo = uri(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "AmigoTune.ogg");
        RingtoneManager.setActualDefaultRingtoneUri(Device.app(), RingtoneManager.TYPE_RINGTONE, amigo);
        BellActivity activity = open();
        tapSetting(activity, "Summer Song");
        choose(1);
        assertEquals(uri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Summer Song.mp3"),
                AudioProfileUtils.getRingtoneUri(activity, 32));
        assertEquals(s(R.string.setting_success), ShadowToast.getTextOfLatestToast());
        assertEquals(amigo, ringtone());

        ShadowSystemProperties.override("ro.gn.gemini.support", "yes");
        ShadowSystemProperties.override("ro.gn.gemini.ringtone.support", "yes");
        slotChooser(activity, s(R.string.ringtone_Free_To_Fly)).findViewById(R.id.layout_slot2).performClick();
        idle();
        assertEquals(uri(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "FreeToFly.ogg"),
                AudioProfileUtils.getRingtoneUri(activity, 16));
        assertEquals(s(R.string.setting_success), ShadowToast.getTextOfLatestToast());
        assertEquals(amigo, ringtone());
        // A further chooser labels slot 1 with the system ringtone and slot 2 with the key-16
        // tone, both as "AmigoTune" and "FreeToFly" rather than the list's local names.
        SelectSlotActivity slots = slotChooser(activity, "Summer Song");
        assertEquals("AmigoTune", ((TextView) slots.findViewById(R.id.slot1_ring)).getText().toString());
        assertEquals("FreeToFly", ((TextView) slots.findViewById(R.id.slot2_ring)).getText().toString());
    }

    @Test
    public void aLongPressDeletesADeviceMemoryRowAndItsFileOnlyWhenTheBoxIsTicked() throws Exception {
        File autumn = autumn();
        BellActivity activity = open();
        row(activity, s(R.string.ringtone_Amigo_Tune)).findViewById(R.id.crbt_item).performLongClick();
        idle();
        assertNull(Device.dialog());

        row(activity, "Autumn Song").findViewById(R.id.crbt_item).performLongClick();
        idle();
        deleteKeepingTheFile();
        awaitDeleted(autumn, false);
        assertTrue(autumn.exists());
        assertNull(uri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Autumn Song.mp3"));
        assertEquals(asList(s(R.string.bell_silent_type), s(R.string.local_bell_memory_device), "Summer Song",
                s(R.string.local_bell_sys_notif)), names(activity).subList(0, 4));

        row(activity, "Summer Song").findViewById(R.id.crbt_item).performLongClick();
        idle();
        AlertDialog dialog = (AlertDialog) Device.dialog();
        assertEquals(s(R.string.local_delete_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDeleted(mSong, true);
        assertFalse(mSong.exists());
        assertNull(uri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Summer Song.mp3"));
        assertEquals(asList(s(R.string.bell_silent_type), s(R.string.local_bell_sys_notif)),
                names(activity).subList(0, 2));
    }

    @Test
    public void batchDeleteCountsTheCheckedDeviceRowsAndDeletesThem() throws Exception {
        File autumn = autumn();
        BellActivity activity = open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(R.id.delete_batch, 0);
        idle();
        String count = s(R.string.actionbar_delete_count);
        assertEquals(count.replace("%d", "0"), title(activity));
        CheckBox all = (CheckBox) activity.getActionBar().getCustomView().findViewById(R.id.checkbox_batch);
        assertEquals(View.VISIBLE, row(activity, "Summer Song").findViewById(R.id.check_box).getVisibility());
        assertEquals(View.GONE, row(activity, s(R.string.ringtone_Amigo_Tune)).findViewById(R.id.check_box).getVisibility());
        assertFalse(menu.findItem(R.id.delete).isEnabled());

        // Counting: the tap on "Summer Song" gives 1, select-all checks both device rows for 2,
        // and unchecking "Summer Song" leaves 1 ("Autumn Song") and clears the select-all box.
        row(activity, "Summer Song").findViewById(R.id.linearlayout).performClick();
        idle();
        assertEquals(count.replace("%d", "1"), title(activity));
        assertFalse(all.isChecked());
        all.performClick();
        idle();
        assertEquals(count.replace("%d", "2"), title(activity));
        row(activity, "Summer Song").findViewById(R.id.linearlayout).performClick();
        idle();
        assertEquals(count.replace("%d", "1"), title(activity));
        assertFalse(all.isChecked());

        menu.performIdentifierAction(R.id.delete, 0);
        idle();
        // Only "Autumn Song" is still checked, and the box is unticked, so its media row goes
        // while both files stay. Afterwards batch mode has ended and batch delete is enabled
        // again.
        deleteKeepingTheFile();
        awaitDeleted(autumn, false);
        // getShownDialogs keeps every dialog shown during the test, so this shows a progress
        // dialog appeared even though it has closed by now.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertNull(Device.dialog());
        assertEquals(s(R.string.bell_deleting_success), ShadowToast.getTextOfLatestToast());
        assertTrue(mSong.exists());
        assertTrue(autumn.exists());
        assertNull(uri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Autumn Song.mp3"));
        assertEquals(asList(s(R.string.bell_silent_type), s(R.string.local_bell_memory_device), "Summer Song"),
                names(activity).subList(0, 3));
        assertTrue(menu.findItem(R.id.delete_batch).isEnabled());
    }

    @Test
    public void aBatchDeleteHasDeletedEveryCheckedRowWhenItsProgressDialogCloses() throws Exception {
        File autumn = autumn();
        File winter = Device.mp3(new File(Environment.getExternalStorageDirectory(), "Music/Winter Song.mp3"), 2);
        MediaScannerConnection.scanFile(Device.app(), new String[] { winter.getPath() }, null, null);
        // The user has since removed the first song's file.
        assertTrue(autumn.delete());
        // Slow storage: each change of a media row holds up the thread that made it for a while.
        Device.app().getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag so an interrupt reaching the delete
                            // thread is not lost by the catch.
                            Thread.currentThread().interrupt();
                        }
                    }
                });
        BellActivity activity = open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(R.id.delete_batch, 0);
        idle();
        activity.getActionBar().getCustomView().findViewById(R.id.checkbox_batch).performClick();
        idle();
        assertEquals(s(R.string.actionbar_delete_count).replace("%d", "3"), title(activity));
        menu.performIdentifierAction(R.id.delete, 0);
        idle();
        ((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The progress dialog stays up until the delete is done.
        assertTrue(Device.dialog() instanceof ProgressDialog);
        // The same 500 rounds of 10 ms bound the wait at about five seconds.
        for (int i = 0; i < 500 && Device.dialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNull(Device.dialog());
        assertEquals(s(R.string.bell_deleting_success), ShadowToast.getTextOfLatestToast());
        assertFalse(mSong.exists());
        assertFalse(winter.exists());
        for (String name : asList("Autumn Song.mp3", "Summer Song.mp3", "Winter Song.mp3")) {
            assertNull(uri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, name));
        }
        assertEquals(asList(s(R.string.bell_silent_type), s(R.string.local_bell_sys_notif)), names(activity).subList(0, 2));
    }

    @Test
    public void thePickerMarksTheCurrentToneAndReturnsThePickedOne() {
        BellActivity activity = picker(RingtoneManager.TYPE_RINGTONE,
                uri(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "AmigoTune.ogg"));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNull(menu.findItem(R.id.diy));
        assertNull(menu.findItem(R.id.online_bell));
        View current = row(activity, s(R.string.ringtone_Amigo_Tune));
        assertEquals(View.VISIBLE, current.findViewById(R.id.current_indicator).getVisibility());
        assertEquals(View.GONE, current.findViewById(R.id.op_bttn).getVisibility());

        row(activity, s(R.string.ringtone_Free_To_Fly)).findViewById(R.id.op_bttn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(uri(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "FreeToFly.ogg"), shadowOf(activity)
                .getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePickerListsTheSectionsOfTheAskedTypeAndLinksToTheMainScreen() {
        List<String> top = asList(s(R.string.bell_silent_type), s(R.string.local_bell_memory_device), "Summer Song");
        List<String> notifications = new ArrayList<String>(top);
        notifications.addAll(asList(s(R.string.local_bell_system), s(R.string.notif_Pizzicato), s(R.string.notif_Celesta)));
        assertEquals(notifications, names(picker(RingtoneManager.TYPE_NOTIFICATION, null)));
        List<String> alarms = new ArrayList<String>(top);
        alarms.addAll(asList(s(R.string.local_bell_system), s(R.string.alarm_Jungle_Memory), s(R.string.alarm_Walk_On_The_Beach)));
        assertEquals(alarms, names(picker(RingtoneManager.TYPE_ALARM, null)));
        BellActivity all = picker(RingtoneManager.TYPE_ALL, null);
        assertEquals(asList(s(R.string.local_bell_sys_notif), s(R.string.ringtone_Amigo_Tune)), names(all).subList(3, 5));
        assertEquals(s(R.string.local_bell_sys_mms), names(all).get(6));

        TextView more = (TextView) all.getActionBar().getCustomView().findViewById(R.id.more_ring);
        more.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(all).getNextStartedActivity().getComponent().getClassName());
        assertTrue(all.isFinishing());
    }
}
