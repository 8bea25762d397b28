/*
 * Builds the simulated phone that the app's Robolectric tests run on, and reads back what the app
 * shows. The setup methods (sim, storage, network, tones, freshStart) write into Robolectric
 * shadows, system properties and static fields of the app. That state outlives a single activity,
 * so freshStart puts it back to a known start before a test sets its own. The screen helpers open
 * activities, drive taps and scrolls, and read rows, texts and dialogs. waitFor runs the main
 * looper while worker threads finish, and most checks on loaded data go through it. tones writes
 * media files with mp3 and registers each one with playable so that the shadow MediaPlayer accepts
 * them.
 */
package com.obtatec.ringtone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.telephony.MSimTelephonyManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.obtatec.ringtone.cmcc.CmccEnvInterfaceUtil;
import com.obtatec.ringtone.cmcc.RequestService;
import com.obtatec.ringtone.database.RingToneProvider;
import com.obtatec.ringtone.host.AudioProfileService;
import com.obtatec.ringtone.host.MediaStoreProvider;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.server.RingServer;
import com.obtatec.ringtone.utils.ClickUtils;
import com.obtatec.ringtone.view.LineBreakLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Sets up the phone the app runs on, as a device would have it, and reads its screen. */
public class Device {
    /**
     * Subscriber ID of the single-SIM "cmcc" phone, and of slot 1 on the "dual" and "dualcmcc"
     * phones.
     */
    public static final String IMSI_CMCC = "460001234567890";
    /**
     * Subscriber ID of the single-SIM "unicom" phone, and of slot 2 on the "dual" phone.
     */
    public static final String IMSI_UNICOM = "460011234567890";
    /** The second CMCC SIM of a "dualcmcc" phone (ring server: 13800000002, CRBT opened). */
    public static final String IMSI_CMCC_2 = "460001234567891";

    /**
     * The Robolectric application that every helper here uses for system services, resources,
     * preferences and the content resolver.
     */
    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The phone is a Qualcomm one (ro.hardware "qcom"), whose SIM slots the app reads through
     * MSimTelephonyManager. "cmcc" or "unicom" puts one SIM of that carrier in a single-SIM phone;
     * "dual" is a dual-SIM phone with a CMCC SIM in slot 1 and a Unicom SIM in slot 2, "dualcmcc"
     * one with CMCC SIMs in both (IMSI_CMCC, IMSI_CMCC_2); "none"
     * leaves a single-SIM phone without a SIM. It is the maker's phone, with its audio-profile service.
     */
    public static void sim(String carrier) {
        // Set before the SIM slots are filled, so any code that checks the board first already
        // sees it.
        ShadowSystemProperties.override("ro.hardware", "qcom");
        AudioProfileService.install(app());
        // Only "cmcc" and "unicom" match here. "none", "dual" and "dualcmcc" all get an empty
        // operator and a null IMSI, which the plain TelephonyManager below also receives.
        String operator = "cmcc".equals(carrier) ? "46000" : "unicom".equals(carrier) ? "46001" : "";
        String imsi = "cmcc".equals(carrier) ? IMSI_CMCC : "unicom".equals(carrier) ? IMSI_UNICOM : null;
        if ("dual".equals(carrier)) {
            // Operator and IMSI arrays line up by index, so slot 1 gets 46000 with IMSI_CMCC and
            // slot 2 gets 46001 with IMSI_UNICOM.
            MSimTelephonyManager.setSims(new String[] { "46000", "46001" }, new String[] { IMSI_CMCC, IMSI_UNICOM });
        } else if ("dualcmcc".equals(carrier)) {
            MSimTelephonyManager.setSims(new String[] { "46000", "46000" }, new String[] { IMSI_CMCC, IMSI_CMCC_2 });
        } else {
            // A single slot; for "none" it holds the empty operator and a null IMSI.
            MSimTelephonyManager.setSims(new String[] { operator }, new String[] { imsi });
        }
        // The single-SIM manager is set as well, so code that reads it rather than the slot API
        // sees the same SIM. On the dual phones it reports no operator and no subscriber.
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setSubscriberId(imsi);
    }

    /**
     * Mounted external storage at a path holding "sdcard", as on the phones the app was written for,
     * as the primary storage volume, with 1 GB free, and the same free in internal storage.
     */
    public static void storage() {
        // Created under Robolectric's temp directory, so each run gets its own card directory,
        // whose path contains "sdcard".
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStorageManager volumes = shadowOf((StorageManager) app().getSystemService(Context.STORAGE_SERVICE));
        // Clearing first keeps repeated calls, from freshStart and tones, from stacking a second
        // primary volume.
        volumes.resetStorageVolumeList();
        volumes.addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(), "Phone storage",
                android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        // Total, free and available are the same block count, so both the card and internal
        // storage read as entirely free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 262144, 262144);
    }

    /** Connects the phone to a network (Wi-Fi), or leaves it with none. */
    public static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null makes getActiveNetworkInfo return null, which is the usual no-network
        // signal.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * A fresh start of the app's process on this phone: the user touching the screen, the ring
     * server with its data, the SIM, mounted storage, no player, and the app's process-wide state as
     * at start (CMCC environment not initialised, no request service, no earlier tap).
     */
    public static void freshStart(String carrier) {
        // Keeps tapped views from taking focus first, as on a real touched screen.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        RingServer.reset();
        sim(carrier);
        storage();
        MediaPlayerManager media = MediaPlayerManager.getInstance(app());
        // The manager comes from getInstance and outlives a single activity, so a player or
        // listener left by an earlier test is dropped here.
        media.releaseMediaPlayer();
        media.unregisterMediaStatusListener();
        // Reflection by field name: renaming these fields in the app breaks this only at run time.
        ReflectionHelpers.setStaticField(CmccEnvInterfaceUtil.class, "initSuccess", false);
        ReflectionHelpers.setStaticField(RequestService.class, "sService", null);
        // Without this, a tap right after an earlier test's tap could be swallowed by the guard.
        pastDoubleTap();
    }

    /** The time that the app's double-tap guard (ClickUtils, 1 s) waits for has passed. */
    public static void pastDoubleTap() {
        // Zero puts the last click far enough back that the next tap counts as a first one.
        ReflectionHelpers.setStaticField(ClickUtils.class, "sLastClickTime", 0L);
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs create, start, post-create, resume and post-resume. visible() attaches the
        // window so views are laid out and isShown can be true.
        return Robolectric.buildActivity(cls, intent).setup().visible().get();
    }

    /** The rings a list's adapter holds. */
    public static int rows(AutoRefreshListView list) {
        // Zero while no adapter is set, so this can be polled from waitFor while the list loads.
        return list.getContentAdapter() == null ? 0 : list.getContentAdapter().getCount();
    }

    /** The row shown for an adapter position, or null when it is off screen. */
    public static View row(ListView list, int position) {
        // Only laid-out rows are children, so the index adds header rows and subtracts the first
        // visible position. For example, with 1 header and the first visible position 0, position
        // 0 is child 1. A result outside the children gives null.
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** The shown row holding that text. */
    public static View row(ListView list, String text) {
        // Only rows currently laid out are searched, first match wins, and texts of hidden views
        // don't count.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " is not listed");
    }

    /** The list holds this many rings and shows its first row. */
    public static boolean listed(AutoRefreshListView list, int count) {
        // Null until the list has laid out its first data row, so this stays false while the first
        // page loads.
        View first = row(list, 0);
        // The song_name view tells a ring row apart from any other row the list shows.
        return rows(list) == count && first != null && first.findViewById(R.id.song_name) != null;
    }

    /** Flings the list to its end, as a finger would; the list reports the scroll state. */
    public static void scrollToEnd(AutoRefreshListView list) {
        // A distance far past any list's height, done over 100 ms. Idling 500 ms lets the scroll
        // run out and the list report its scroll state.
        list.smoothScrollBy(100000, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The carrier home screen with its ring list and its four banners loaded. */
    public static <T extends Activity> T home(Class<T> cls) throws InterruptedException {
        T home = open(cls, new Intent(app(), cls));
        AutoRefreshListView list = home.findViewById(R.id.recommend_list);
        TabWidget marks = home.findViewById(R.id.spread_mark);
        // Rings and banners arrive asynchronously, so both are polled. The home screen counts as
        // ready only with 20 rows and 4 marks.
        waitFor(() -> listed(list, 20) && marks.getChildCount() == 4);
        return home;
    }

    /** The banner cover the gallery shows at this index (0-3). */
    public static ImageView cover(Gallery gallery, int index) {
        // Asks the adapter for a new view with no view to recycle, so it is the image bound for
        // that index, not necessarily the one on screen.
        return (ImageView) gallery.getAdapter().getView(index, null, gallery);
    }

    /** Taps the banner cover at this index (0-3), as the gallery reports a tap; the screen it asks for. */
    public static Intent tapCover(Activity home, int index) {
        Gallery gallery = home.findViewById(R.id.spread_gallery);
        // Rounding the selected position down to a multiple of four keeps the click within the
        // current group of four. For example, selected 9 and index 2 give 8 + 2 = 10.
        int position = gallery.getSelectedItemPosition() / 4 * 4 + index;
        gallery.performItemClick(cover(gallery, index), position, gallery.getAdapter().getItemId(position));
        // Consumes the started intent; null if the tap started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    public static int bitmapWidth(ImageView image) {
        // Fails with ClassCastException unless the image holds a BitmapDrawable, and with
        // NullPointerException if it holds no drawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    /** The words of a row of search chips. */
    public static List<Object> chips(LineBreakLayout layout) {
        List<Object> words = new ArrayList<Object>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Chip words are read from view tags, not from the shown text, so the list holds
            // whatever objects the layout tagged.
            words.add(layout.getChildAt(i).getTag());
        }
        return words;
    }

    /** The prelisten history holds this tone once, under this carrier's remark. */
    public static boolean prelistened(String musicId, String remark) {
        try (Cursor c = app().getContentResolver().query(RingToneProvider.Prelistens.CONTENT_URI, null,
                "music_id=? and remark=?", new String[] { musicId, remark }, null)) {
            // Exactly one row: a duplicate makes this false, just as a missing one does.
            return c != null && c.getCount() == 1;
        }
    }

    /**
     * A tap on the list's first row plays its tone with the row's animation running and adds it to
     * the prelisten history under the carrier's remark; a second tap stops it.
     */
    public static void playsAndStops(AutoRefreshListView list, String toneId, String remark) throws InterruptedException {
        MediaPlayerManager media = MediaPlayerManager.getInstance(app());
        // The player and the row's button change asynchronously after the click, hence the waits
        // that follow.
        row(list, 0).performClick();
        waitFor(() -> media.isPlaying() && row(list, 0).findViewById(R.id.play_bttn).isShown());
        ImageView playing = row(list, 0).findViewById(R.id.play_bttn);
        assertTrue(((AnimationDrawable) playing.getDrawable()).isRunning());
        // The history row is written off the main thread, so it is polled too.
        waitFor(() -> prelistened(toneId, remark));

        row(list, 0).performClick();
        // Checked without waiting: the second click must stop the player within the click itself,
        // while the button is allowed to hide later.
        assertFalse(media.isPlaying());
        waitFor(() -> !row(list, 0).findViewById(R.id.play_bttn).isShown());
    }

    /** The class name of the screen that the activity asked to start last, or null. */
    public static String startedClass(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Consumes the intent, so a second call returns null unless another screen was asked for.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Starts the app's launcher activity as the home screen does, and shows it. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // Resolved through the package manager, so this follows whatever launcher activity the
        // manifest declares.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().visible();
    }

    /** Launches the app on a phone with one SIM (see sim), the user's consent given on an earlier start. */
    public static Activity launchAfterConsent(String carrier) throws ClassNotFoundException {
        // Written before launch so the launcher activity sees it when it is created.
        com.obtatec.ringtone.utils.SharedPreferenceUtils.saveFirstTimeEnterApp(app());
        sim(carrier);
        Activity activity = launch().get();
        // Runs tasks the activity posted while starting, so started intents and dialogs exist when
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the activity that {@code from} last asked for, as the system would, and shows it; null if none. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // An intent without a component throws NullPointerException here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().visible().get();
    }

    /** Runs the main looper, 10 ms at a time, until the app's worker threads have brought {@code done} about (at most 10 s). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The sleep gives worker threads real time, since idling advances only the looper's clock.
        // The 10 s deadline is wall-clock. A condition already true still costs one 10 ms step.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** The texts shown in a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE, including INVISIBLE, drops its whole subtree, even visible
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. Collection is depth-first, with a parent's text before its
        // children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The dialog on top of the screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing, so one already dismissed gives null.
        // An older dialog still showing beneath it is not found.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Draws a window's view tree into a PNG file. */
    public static void screenshot(View root, String path) throws IOException {
        // Zero sizes become 1, because createBitmap rejects a zero width or height, so an
        // unlaid-out view still yields a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The phone's tones: mounted device storage and its media provider, holding the system ringtones
     * AmigoTune and FreeToFly, notifications Pizzicato and Celesta and alarms JungleMemory and
     * WalkOnTheBeach, and the device-memory file Music/Summer Song.mp3 that the media scanner adds.
     * Each tone is playable, by its content URI and by its path. The maker's audio-profile service
     * keeps the tones that are set. Returns the device-memory file.
     */
    public static File tones() throws IOException {
        // Runs first so the external storage directory exists before the song is written under it.
        storage();
        AudioProfileService.install(app());
        MediaStoreProvider.install();
        ContentResolver resolver = app().getContentResolver();
        // Each entry pairs a title with the flag column that marks its kind.
        String[][] system = { { "AmigoTune", MediaStore.Audio.Media.IS_RINGTONE },
                { "FreeToFly", MediaStore.Audio.Media.IS_RINGTONE },
                { "Pizzicato", MediaStore.Audio.Media.IS_NOTIFICATION },
                { "Celesta", MediaStore.Audio.Media.IS_NOTIFICATION },
                { "JungleMemory", MediaStore.Audio.Media.IS_ALARM },
                { "WalkOnTheBeach", MediaStore.Audio.Media.IS_ALARM } };
        for (String[] tone : system) {
            // Two-second files in a private app directory, matching the 2000 ms duration stored
            // below.
            File file = mp3(new File(app().getDir("system_media", Context.MODE_PRIVATE), tone[0] + ".ogg"), 2);
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Media.DATA, file.getPath());
            v.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
            v.put(MediaStore.Audio.Media.TITLE, tone[0]);
            v.put(MediaStore.Audio.Media.MIME_TYPE, "application/ogg");
            v.put(MediaStore.Audio.Media.DURATION, 2000);
            // Sets this tone's kind column, ringtone, notification or alarm, to 1.
            v.put(tone[1], 1);
            resolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, v);
        }
        // A three-second file; the scan below puts it into the external audio table through the
        // provider installed above.
        File song = mp3(new File(Environment.getExternalStorageDirectory(), "Music/Summer Song.mp3"), 3);
        MediaScannerConnection.scanFile(app(), new String[] { song.getPath() }, null, null);
        for (Uri table : new Uri[] { MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI }) {
            // Every row of both tables, including any inserted earlier, is registered under its
            // content URI and its file path with its stored duration. The app may open a tone
            // either way.
            try (Cursor c = resolver.query(table, new String[] { "_id", "duration", "_data" }, null, null, null)) {
                while (c.moveToNext()) {
                    playable(ContentUris.withAppendedId(table, c.getLong(0)).toString(), c.getInt(1));
                    playable(c.getString(2), c.getInt(1));
                }
            }
        }
        return song;
    }

    /** Lets Robolectric's MediaPlayer play a data source (file path, URL or content URI) of that length. */
    public static void playable(String source, int durationMs) {
        // The second MediaInfo argument, 0, is the preparation delay, so prepare finishes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Writes about that many seconds of silent MP3 (MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz). */
    public static File mp3(File file, int seconds) throws IOException {
        // Creates missing folders such as Music. A file with no parent throws NullPointerException
        // here.
        file.getParentFile().mkdirs();
        // Only the first three bytes are set; the other 414 stay zero.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x90;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes seconds * 16000 bytes rounded down to whole frames, plus one frame. For 2 s,
            // 32000 / 417 = 76, so 77 frames or 32109 bytes. Zero seconds still writes one frame.
            for (int i = 0; i < seconds * 16000 / frame.length + 1; i++) {
                out.write(frame);
            }
        }
        return file;
    }
}
