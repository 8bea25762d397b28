/*
 * Robolectric tests that walk the ringtone-cutting flow screen by screen: the bell screen's menu
 * opens the song list, and a tapped song opens the editor, whose two seek bars mark the clip in
 * thousandths of the song. From the editor, the save screen writes the clip under ringtone/diy and
 * scans it, and the success screen then sets it as a ringtone or starts over. The helpers chain in
 * that order: editor() opens the list, waits for its query and taps the first song; save() sets
 * the marks and taps save; saved() taps the save button and waits for the save screen to finish.
 * Device.next hands each step the screen the previous tap started, and every test cuts the song
 * that setUp takes from Device.tones().
 */
package com.obtatec.ringtone.bell.diy;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtatec.ringtone.Device;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.bell.BellActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class BellDiyTest {
    /**
     * The song every test cuts; tests may rewrite or delete it.
     */
    private File mSong;
    /**
     * The song's length in ms as MediaStore holds it, which the save screen's start and end times
     * are checked against.
     */
    private int mSongMs;

    @Before
    public void setUp() throws Exception {
        mSong = Device.tones();
        // Looks up the song's row by file path; the row is assumed to exist, since the result of
        // moveToFirst is not checked.
        try (Cursor c = Device.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "duration" }, "_data=?", new String[] { mSong.getPath() }, null)) {
            c.moveToFirst();
            mSongMs = c.getInt(0);
        }
    }

    /**
     * Runs the work queued on the main looper, so a click's posted effects have happened before
     * the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String s(int id) {
        return Device.app().getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SeekBar bar(Activity activity, int id) {
        return (SeekBar) activity.findViewById(id);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The song list once its query has come back. */
    private static Activity listed(Activity list) throws InterruptedException {
        Device.waitFor(() -> ((ListView) list.findViewById(R.id.local_list)).getAdapter() != null);
        return list;
    }

    /** Taps the list's first song: the editor it opens. */
    private static Activity pickFirst(Activity list) throws Exception {
        ListView songs = (ListView) list.findViewById(R.id.local_list);
        // Clicking needs the row's view, so the list must already be laid out; editor() calls
        // visible() before this runs.
        songs.performItemClick(songs.getChildAt(0), 0, songs.getItemIdAtPosition(0));
        return Device.next(list);
    }

    private static Activity editor() throws Exception {
        return pickFirst(listed(Robolectric.buildActivity(BellDiyListActivity.class).setup().visible().get()));
    }

    /** Sets the marks (in thousandths of the song) as dragging the bars does, and taps save: the save screen. */
    private static Activity save(Activity editor, int start, int end) throws Exception {
        // The end mark is set first because the start mark is clamped to the end mark. If a low
        // end mark from an earlier call were still in place, setting start first would cut it
        // short.
        bar(editor, R.id.endpos).setProgress(end);
        bar(editor, R.id.startpos).setProgress(start);
        tap(editor, R.id.save);
        return Device.next(editor);
    }

    /** Taps the save screen's button: the success screen once the clip is written. */
    private static Activity saved(Activity save) throws Exception {
        tap(save, R.id.save_btn);
        // The clip is written before the save screen finishes, so waiting here keeps file checks
        // from running ahead of the copy.
        Device.waitFor(save::isFinishing);
        return Device.next(save);
    }

    private static File diy(String name) {
        // The folder and file name that saved clips are expected to take.
        return new File(Environment.getExternalStorageDirectory(), "ringtone/diy/" + name);
    }

    /**
     * Returns the content URI of the path's MediaStore audio row, or null when the path was never
     * scanned.
     */
    private static Uri mediaRow(String path) {
        try (Cursor c = Device.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, "_data=?", new String[] { path }, null)) {
            return c.moveToFirst() ? Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getString(0)) : null;
        }
    }

    @Test
    public void theDiyMenuListsTheMp3SongsAndATapOpensTheEditorWithTheSong() throws Exception {
        // A second scanned song at an .ogg path; the list below still holds only Summer Song, so
        // this file is left out.
        File rain = Device.mp3(new File(Environment.getExternalStorageDirectory(), "Music/Rain.ogg"), 2);
        MediaScannerConnection.scanFile(Device.app(), new String[] { rain.getPath() }, null, null);
        BellActivity bell = Robolectric.buildActivity(BellActivity.class).setup().visible().get();
        idle();
        shadowOf(bell).getOptionsMenu().performIdentifierAction(R.id.diy, 0);
        Activity list = listed(Device.next(bell));
        assertEquals(s(R.string.bell_diy_list_title), list.getActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, list.findViewById(R.id.dataview).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.layout_go_to_order).getVisibility());
        // One row gives its title and its length as mm:ss; about 3 s shows as 00:03.
        assertEquals(asList("Summer Song", "00:03"), Device.texts(list.findViewById(R.id.local_list)));

        Activity editor = pickFirst(list);
        // Opening the editor closes the list.
        assertTrue(list.isFinishing());
        assertEquals(s(R.string.bell_diy_title) + "  Summer Song", text(editor, R.id.name));
        assertEquals("00:03", text(editor, R.id.time));
        // Both bars run from 0 to 1000, and they start out marking the whole song.
        assertEquals(1000, bar(editor, R.id.startpos).getMax());
        assertEquals(0, bar(editor, R.id.startpos).getProgress());
        assertEquals(1000, bar(editor, R.id.endpos).getMax());
        assertEquals(1000, bar(editor, R.id.endpos).getProgress());
    }

    @Test
    public void withNoSongTheListShowsItsPrompt() throws Exception {
        // Empties MediaStore's audio table, so the list's query finds no song.
        Device.app().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        Activity list = listed(Robolectric.buildActivity(BellDiyListActivity.class).setup().visible().get());
        assertEquals(View.GONE, list.findViewById(R.id.dataview).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_go_to_order).getVisibility());
        assertEquals(s(R.string.bell_diy_list_empty), text(list, R.id.promt_text));
    }

    @Test
    public void theMarksMoveByBarAndStepAndTheClipPlaysFromTheStartMarkWithItsWave() throws Exception {
        Activity editor = editor();
        SeekBar start = bar(editor, R.id.startpos);
        SeekBar end = bar(editor, R.id.endpos);
        // Each arrow tap moves a mark by 2 thousandths. Start goes 0, 2, 4 and back to 2, and end
        // goes from 1000 to 998.
        tap(editor, R.id.start_right);
        tap(editor, R.id.start_right);
        tap(editor, R.id.start_left);
        assertEquals(2, start.getProgress());
        tap(editor, R.id.end_left);
        assertEquals(998, end.getProgress());
        // From 998, one step right brings the end mark back to the bar's maximum of 1000.
        tap(editor, R.id.end_right);
        assertEquals(1000, end.getProgress());
        end.setProgress(700);
        // The start mark cannot pass the end mark, so 900 is held at 700.
        start.setProgress(900);
        assertEquals(700, start.getProgress());
        start.setProgress(300);
        // The selection runs from 0.3 to 0.7 of the song: 906 to 2116 ms of 3023.
        assertEquals("00:01", text(editor, R.id.time));

        // The editor's private Visualizer is fetched so that its shadow can feed fixed FFT data.
        Visualizer visualizer = ReflectionHelpers.getField(editor, "mVisualizer");
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // Every real and imaginary byte is 30, so each pair has magnitude hypot(30, 30),
                // about 42.4, which the wave stores as 42.
                Arrays.fill(fft, (byte) 30);
                return Visualizer.SUCCESS;
            }
        });
        // Playing switches the button label to pause and turns on the visualizer.
        tap(editor, R.id.play_button);
        assertEquals(s(R.string.bell_diy_pause), text(editor, R.id.pp_text));
        assertTrue(visualizer.getEnabled());
        // Advances the clock 1.1 s into a clip that starts at 906 ms and runs 1210 ms, to 2116 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // 1.1 s after the start mark, not 1.1 s into the song.
        assertTrue(text(editor, R.id.time).startsWith("00:01 / "));
        byte[] wave = ReflectionHelpers.getField(editor.findViewById(R.id.audio_wave), "mBytes");
        assertEquals((byte) Math.hypot(30, 30), wave[0]);
        // 1.5 s after the start is past the clip's 1.21 s, so playback has stopped at the end
        // mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Stopped at the end mark.
        assertEquals(s(R.string.bell_diy_prelisten), text(editor, R.id.pp_text));
        assertFalse(visualizer.getEnabled());
        // Once stopped, the time field shows the clip's length again.
        assertEquals("00:01", text(editor, R.id.time));

        // With the end mark at the song's end, the clip plays to its completion.
        end.setProgress(1000);
        // From 0.3 to the end of the song is 906 to 3023 ms, or 2117 ms, so 2.5 s covers the whole
        // clip.
        tap(editor, R.id.play_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(s(R.string.bell_diy_prelisten), text(editor, R.id.pp_text));
        assertFalse(visualizer.getEnabled());
    }

    @Test
    public void cancelBackAndTheBarsBackAskBeforeLeavingTheEditor() throws Exception {
        Activity editor = editor();
        // Cancel asks for confirmation, and the negative button keeps the editor open.
        tap(editor, R.id.cancel);
        AlertDialog dialog = (AlertDialog) Device.dialog();
        assertEquals(s(R.string.bell_diy_cancel_title), shadowOf(dialog).getTitle().toString());
        assertEquals(s(R.string.bell_diy_cancel_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(editor.isFinishing());

        // Back asks with the same dialog.
        editor.onBackPressed();
        idle();
        assertEquals(s(R.string.bell_diy_cancel_title), shadowOf((AlertDialog) Device.dialog()).getTitle().toString());
        Device.dialog().dismiss();
        // The action bar's home item asks too, and the positive button closes the editor.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        idle();
        ((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void saveRefusesAClipUnderTwoSeconds() throws Exception {
        Activity editor = editor();
        // 3023 ms from 0.339 is 1999 ms.
        assertNull(save(editor, 339, 1000));
        assertEquals(s(R.string.bell_diy_duration_not_zero), ShadowToast.getTextOfLatestToast());

        // At 338 the start is 3023 * 338 / 1000 = 1021 ms, giving 2002 ms, so the save screen
        // opens with that start.
        Activity save = save(editor, 338, 1000);
        assertEquals(BellDiySaveActivity.class, save.getClass());
        assertEquals(1021, save.getIntent().getIntExtra("start_time", -1));
        // An end mark of 1000 maps exactly to the full duration.
        assertEquals(mSongMs, save.getIntent().getIntExtra("end_time", -1));
    }

    @Test
    public void savingCopiesTheMarkedBytesScansTheClipAndOpensTheSuccessScreen() throws Exception {
        // Bytes that tell their places apart; the first frame header stays, so the song keeps its length.
        byte[] bytes = Files.readAllBytes(mSong.toPath());
        // From byte 4 onward each byte depends on its index, so a clip copied from the wrong
        // offset no longer matches.
        for (int i = 4; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7 + i / 251);
        }
        Files.write(mSong.toPath(), bytes);
        Activity editor = editor();
        Activity save = save(editor, 100, 800);
        assertEquals(s(R.string.bell_diy_save), save.getActionBar().getTitle().toString());
        assertEquals("Summer Song", text(save, R.id.save_name));

        Activity success = saved(save);
        File clip = diy("Summer Song.mp3");
        // Expected times use the same integer math as the editor. With 3023 ms, start is 302 and
        // end is 2418.
        int start = mSongMs * 100 / 1000;
        int end = mSongMs * 800 / 1000;
        // Byte offsets are taken in proportion to time: ms times file length over duration,
        // truncated to an int.
        float per = bytes.length / (float) mSongMs;
        assertArrayEquals(Arrays.copyOfRange(bytes, (int) (start * per), (int) (end * per)),
                Files.readAllBytes(clip.toPath()));
        // The written clip has been scanned into MediaStore.
        assertNotNull(mediaRow(clip.getPath()));
        assertEquals(BellSaveSuccessActivity.class, success.getClass());
        assertEquals(clip.getPath(), success.getIntent().getStringExtra("path"));
        // Handing the save screen's result back to the editor makes the editor close.
        shadowOf(editor).receiveResult(save.getIntent(), shadowOf(save).getResultCode(), null);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theSaveScreenRefusesAnExistingNameAndToastsAFailedCopy() throws Exception {
        // A one-byte file already holds the clip's default name.
        File old = diy("Summer Song.mp3");
        old.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write(1);
        }
        Activity save = save(editor(), 0, 1000);
        tap(save, R.id.save_btn);
        // The name clash is refused before any write: the old file keeps its single byte, the
        // screen stays open and nothing is started.
        assertEquals(s(R.string.bell_diy_save_exist_name), ShadowToast.getTextOfLatestToast());
        assertEquals(1, old.length());
        assertFalse(save.isFinishing());
        assertNull(shadowOf(save).getNextStartedActivity());

        ((EditText) save.findViewById(R.id.save_name)).setText("Summer Song 2");
        // With the source song gone, the copy under a fresh name has nothing to read.
        mSong.delete();
        tap(save, R.id.save_btn);
        Device.waitFor(save::isFinishing);
        // A failed copy still closes the save screen, but it toasts the failure and starts no
        // success screen.
        assertEquals(s(R.string.bell_diy_save_failure), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(save).getNextStartedActivity());
    }

    @Test
    public void aClipWhoseFileCannotBeWrittenToastsTheFailure() throws Exception {
        Activity save = save(editor(), 0, 1000);
        // The diy folder has no "AC" folder to hold "DC.mp3".
        ((EditText) save.findViewById(R.id.save_name)).setText("AC/DC");
        tap(save, R.id.save_btn);
        // The failed write also ends the save screen without a success screen.
        Device.waitFor(save::isFinishing);
        assertEquals(s(R.string.bell_diy_save_failure), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(save).getNextStartedActivity());
    }

    @Test
    public void theSuccessScreenSetsTheClipAsPhoneRingtoneAndCutsAgain() throws Exception {
        Activity success = saved(save(editor(), 0, 1000));
        tap(success, R.id.set_ringtone);
        AlertDialog dialog = (AlertDialog) Device.dialog();
        assertEquals(s(R.string.dialog_title_setting), shadowOf(dialog).getTitle().toString());
        // The dialog lists phone call first and MMS second, and item 0 sets the phone ringtone.
        assertEquals(s(R.string.dialog_radiobtn_phone_call), dialog.getListView().getAdapter().getItem(0));
        assertEquals(s(R.string.dialog_radiobtn_mms), dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(0);
        Uri clip = mediaRow(diy("Summer Song.mp3").getPath());
        // The ringtone is set off the main thread, so this polls until the default ringtone URI is
        // the clip's MediaStore row.
        Device.waitFor(() -> clip.equals(RingtoneManager.getActualDefaultRingtoneUri(Device.app(),
                RingtoneManager.TYPE_RINGTONE)));
        assertEquals(s(R.string.setting_success), ShadowToast.getTextOfLatestToast());

        // Cutting again closes the success screen and reopens the list.
        tap(success, R.id.diy_again);
        assertTrue(success.isFinishing());
        // The list now holds two rows, since the saved clip was scanned with the same title and,
        // cut from 0 to 1000, the same length.
        assertEquals(asList("Summer Song", "00:03", "Summer Song", "00:03"),
                Device.texts(listed(Device.next(success)).findViewById(R.id.local_list)));
    }

    @Test
    public void settingAClipThatMediaStoreDoesNotKnowToastsTheError() throws Exception {
        // Written into the diy folder but never scanned, so it has no MediaStore row; the success
        // screen is started directly with its path.
        File clip = Device.mp3(diy("Unscanned.mp3"), 2);
        Activity success = Robolectric.buildActivity(BellSaveSuccessActivity.class,
                new Intent(Device.app(), BellSaveSuccessActivity.class).putExtra("path", clip.getPath()))
                .setup().visible().get();
        tap(success, R.id.set_ringtone);
        shadowOf((AlertDialog) Device.dialog()).clickOnItem(0);
        Device.waitFor(() -> s(R.string.bell_diy_setting_error).equals(ShadowToast.getTextOfLatestToast()));
        // Without a MediaStore row the ringtone is left unset and only the error toast appears.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(Device.app(), RingtoneManager.TYPE_RINGTONE));
    }
}
