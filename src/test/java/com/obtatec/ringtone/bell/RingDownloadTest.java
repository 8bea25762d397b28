/*
 * Exercises the bell screen with a network: its online page, the KuYinExt bridge the page calls,
 * downloads the bridge starts and records in the KuYinDownloadProvider table, setting downloaded
 * rings, and the download list opened from the menu. Bridge calls and their dialog clicks run on a
 * separate looper thread, and the caller waits on a latch, as a page's calls arrive off the main
 * thread. Background fetches are awaited with Device.waitFor on the ring's row, whose state the
 * tests read as "1" while fetching, "2" once saved and "0" after a failure. setUp resets
 * RingServer, primes RingDownloadManager's cache and starts the bridge thread before each test;
 * tearDown quits that thread.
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
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obtatec.ringtone.Device;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.communication.Constant;
import com.obtatec.ringtone.communication.ITransferListener;
import com.obtatec.ringtone.communication.OnlineManager;
import com.obtatec.ringtone.database.KuYinDownloadHelper;
import com.obtatec.ringtone.database.KuYinDownloadProvider;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.media.RingDownloadManager;
import com.obtatec.ringtone.server.RingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The bell screen's online tab, ring downloads from the ring store page, and the download list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RingDownloadTest {
    /**
     * Each ring's address is this base plus its id and ".mp3". The same strings are given to
     * Device.playable and ShadowMediaPlayer, so playback of a ring without a local file can be set
     * up.
     */
    private static final String FILES = "http://ringserver.example/files/ring/";
    /**
     * Created and started in setUp and quit in tearDown, so each test gets its own bridge thread.
     */
    private HandlerThread mBridge;

    @Before
    public void setUp() throws Exception {
        Device.tones();
        RingServer.reset();
        // A fresh process: the app's cache of downloaded rings as its start-up scan of storage leaves it.
        RingDownloadManager.getInstance().getDownloadedRings(Device.app());
        // Having a Looper lets code run there create handlers, which the dialogs opened by bridge
        // calls rely on.
        mBridge = new HandlerThread("JavaBridge");
        mBridge.start();
    }

    @After
    public void tearDown() {
        mBridge.quit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String s(int id) {
        return Device.app().getString(id);
    }

    /**
     * With the default network the screen opens on the online page, as the first test checks.
     */
    private static BellActivity open() {
        BellActivity activity = Robolectric.buildActivity(BellActivity.class,
                new Intent(Device.app(), BellActivity.class)).setup().visible().get();
        idle();
        return activity;
    }

    /** Opens the bell screen and downloads the page's two rings from it, as the user does. */
    private BellActivity bothRingsDownloaded() throws Exception {
        // Item 2 downloads without setting a tone. Each ring is awaited until its state is "2"
        // before the next is asked for, so the two fetches never overlap.
        BellActivity bell = open();
        choose(pageSetsRing(bell, "3001", "Morning Bell"), 2);
        Device.waitFor(() -> "2".equals(row("3001")[0]));
        choose(pageSetsRing(bell, "3002", "Evening Bell"), 2);
        Device.waitFor(() -> "2".equals(row("3002")[0]));
        return bell;
    }

    /** Runs the code on the WebView's JavaBridge thread (a thread with a Looper), where a phone runs the page's calls. */
    private void onBridge(Runnable code) throws InterruptedException {
        // The latch blocks the caller until the posted code has run on the bridge thread, so
        // anything it changed is visible once onBridge returns.
        CountDownLatch done = new CountDownLatch(1);
        new Handler(mBridge.getLooper()).post(() -> {
            code.run();
            done.countDown();
        });
        done.await();
    }

    /** The ring store page calls KuYinExt.setRing(ringId, url, name), as its script does; returns the dialog it opens. */
    private AlertDialog pageSetsRing(BellActivity activity, String ringId, String name) throws InterruptedException {
        // Looks up the object registered as "KuYinExt" and calls setRing on the bridge thread; id
        // "3001" gets FILES plus "3001.mp3" as its address. The dialog returned is the one that
        // call showed.
        WebView web = (WebView) activity.findViewById(R.id.webview);
        BellActivity.KuYinExt bridge = (BellActivity.KuYinExt) shadowOf(web).getJavascriptInterface("KuYinExt");
        onBridge(() -> bridge.setRing(ringId, FILES + ringId + ".mp3", name));
        return (AlertDialog) Device.dialog();
    }

    /** Picks a dialog item on the thread that shows the dialog. */
    private void choose(AlertDialog dialog, int item) throws InterruptedException {
        onBridge(() -> shadowOf(dialog).clickOnItem(item));
    }

    /**
     * Item labels in order: three for a ring not on the phone, two once its file is there.
     */
    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<String>();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    /** The download table's row for a ring: {state, save_path}, or null. */
    private static String[] row(String ringId) {
        try (Cursor c = Device.app().getContentResolver().query(KuYinDownloadProvider.CONTENT_URI,
                new String[] { "state", "save_path" }, "ringId=?", new String[] { ringId }, null)) {
            return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1) } : null;
        }
    }

    /**
     * Downloads land in external storage under ringtone/download/<ringId>/<name>.mp3; "3001" and
     * "Morning Bell" give ringtone/download/3001/Morning Bell.mp3.
     */
    private static File saved(String ringId, String name) {
        return new File(Environment.getExternalStorageDirectory(), "ringtone/download/" + ringId + "/" + name + ".mp3");
    }

    /** The media row of a file, or null. */
    private static Uri media(File file) {
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = Device.app().getContentResolver().query(table, new String[] { "_id" }, "_data=?",
                new String[] { file.getAbsolutePath() }, null)) {
            return c.moveToFirst() ? Uri.withAppendedPath(table, c.getString(0)) : null;
        }
    }

    private static Uri ringtone() {
        return RingtoneManager.getActualDefaultRingtoneUri(Device.app(), RingtoneManager.TYPE_RINGTONE);
    }

    private static void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Opens the download list from the bell screen's menu. */
    private static Activity downloads(BellActivity bell) throws Exception {
        // Device.next(bell) yields the activity the menu item started. Rows are read only after
        // the list's adapter has been set.
        shadowOf(bell).getOptionsMenu().performIdentifierAction(R.id.online_bell, 0);
        Activity list = Device.next(bell);
        Device.waitFor(() -> ((ListView) list.findViewById(R.id.download_list)).getAdapter() != null);
        return list;
    }

    /** The download list's row showing that name. */
    private static View listRow(Activity list, String name) {
        return Device.row((ListView) list.findViewById(R.id.download_list), name);
    }

    @Test
    public void withANetworkTheScreenOpensOnTheRingStoreWithItsBridgeAndWithoutOneItToasts() {
        BellActivity activity = open();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        WebView web = (WebView) activity.findViewById(R.id.webview);
        assertEquals(BellActivity.KUYINH5_GN_CHANNEL, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("KuYinExt") instanceof BellActivity.KuYinExt);

        activity.getActionBar().getTabAt(0).select();
        idle();
        noNetwork();
        activity.getActionBar().getTabAt(1).select();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(s(R.string.kuyin_no_network_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFullScreenVideoOfThePageLeavesItsFrameWhenItEnds() {
        BellActivity activity = open();
        WebView web = (WebView) activity.findViewById(R.id.webview);
        WebChromeClient client = shadowOf(web).getWebChromeClient();
        FrameLayout video = (FrameLayout) activity.findViewById(R.id.video);
        for (int play = 0; play < 2; play++) {
            client.onShowCustomView(new View(activity), () -> { });
            assertEquals(1, video.getChildCount());
            assertEquals(View.GONE, web.getVisibility());
            client.onHideCustomView();
            assertEquals(0, video.getChildCount());
            assertEquals(View.VISIBLE, web.getVisibility());
        }
    }

    @Test
    public void aRingNotOnThePhoneIsDownloadedAndSetAsThePhoneRingtone() throws Exception {
        BellActivity activity = open();
        AlertDialog dialog = pageSetsRing(activity, "3001", "Morning Bell");
        assertEquals(s(R.string.dialog_title_setting_for_ring), shadowOf(dialog).getTitle().toString());
        assertEquals(asList(s(R.string.dialog_radiobtn_phone_call), s(R.string.dialog_radiobtn_mms),
                s(R.string.bell_setting_download)), items(dialog));
        choose(dialog, 0);
        assertEquals(String.format(s(R.string.kuyin_download_toast), "Morning Bell"), ShadowToast.getTextOfLatestToast());
        assertEquals("1", row("3001")[0]);

        File file = saved("3001", "Morning Bell");
        Device.waitFor(() -> "2".equals(row("3001")[0]));
        assertEquals(file.getAbsolutePath(), row("3001")[1]);
        assertTrue(file.length() > 0);
        assertEquals(media(file), ringtone());
        assertEquals(s(R.string.setting_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRingWhoseAddressEndsInAQueryIsSavedUnderItsNameAndExtension() throws Exception {
        BellActivity activity = open();
        WebView web = (WebView) activity.findViewById(R.id.webview);
        BellActivity.KuYinExt bridge = (BellActivity.KuYinExt) shadowOf(web).getJavascriptInterface("KuYinExt");
        onBridge(() -> bridge.setRing("3001", FILES + "3001.mp3?from=page", "Morning Bell"));
        choose((AlertDialog) Device.dialog(), 2);
        Device.waitFor(() -> "2".equals(row("3001")[0]));
        assertEquals(saved("3001", "Morning Bell").getAbsolutePath(), row("3001")[1]);
    }

    @Test
    public void aRingDownloadedBeforeIsSetWithoutFetchingItAgain() throws Exception {
        // Left by an earlier download: the file in its ring folder, known to the media store.
        File file = Device.mp3(saved("3002", "Evening Bell"), 1);
        MediaScannerConnection.scanFile(Device.app(), new String[] { file.getPath() }, null, null);
        BellActivity activity = open();
        Device.waitFor(() -> RingDownloadManager.getInstance().isDownloaded("3002"));
        AlertDialog dialog = pageSetsRing(activity, "3002", "Evening Bell");
        assertEquals(asList(s(R.string.dialog_radiobtn_phone_call), s(R.string.dialog_radiobtn_mms)), items(dialog));
        choose(dialog, 0);
        idle();
        assertEquals(media(file), ringtone());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(s(R.string.setting_success), ShadowToast.getTextOfLatestToast());
        assertNull(row("3002"));
    }

    @Test
    public void aDownloadFolderThatCannotBeListedLeavesTheStartUpScanEmpty() throws Exception {
        // A file stands where the folder should be: it exists, but it cannot be listed.
        File folder = new File(Environment.getExternalStorageDirectory(), "ringtone/download");
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        assertTrue(RingDownloadManager.getInstance().getDownloadedRings(Device.app()).isEmpty());
    }

    @Test
    public void aFailedFetchToastsAndSetsTheRowBackToNotDownloaded() throws Exception {
        Uri before = ringtone();
        BellActivity activity = open();
        choose(pageSetsRing(activity, "3999", "Lost Bell"), 0);
        Device.waitFor(() -> "0".equals(row("3999")[0]));
        assertEquals(s(R.string.kuyin_download_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(saved("3999", "Lost Bell").exists());
        assertEquals(before, ringtone());
    }

    @Test
    public void aTestTaskWithoutAnAddressReportsAUrlError() throws Exception {
        int[] failure = { 0 };
        OnlineManager online = new OnlineManager(Constant.FIFO);
        online.setTransferListener(new ITransferListener() {
            public void onTaskCanceled(int taskId) { }
            public void onTaskFailed(int taskId, int error) { failure[0] = error; }
            public void onProgressUpdate(int taskId, int progress) { }
            public void onReceive(int taskId, byte[] retByte) { }
            public void onReceive(int taskId, File file) { }
        });
        online.sendTestData("test", 1);
        Device.waitFor(() -> failure[0] == Constant.URL_ERROR);
    }

    @Test
    public void theDownloadListPlaysSetsAndFetchesAgainTheRingsOfThePage() throws Exception {
        BellActivity bell = bothRingsDownloaded();
        File morning = saved("3001", "Morning Bell");
        File evening = saved("3002", "Evening Bell");
        // The user has since deleted the first ring's file.
        assertTrue(morning.delete());

        Activity list = downloads(bell);
        assertEquals(s(R.string.online_my), String.valueOf(list.getActionBar().getTitle()));
        assertEquals(asList("Morning Bell", "Evening Bell"), Device.texts(list.findViewById(R.id.download_list)));
        MediaPlayerManager player = MediaPlayerManager.getInstance(list);
        Device.playable(evening.getAbsolutePath(), 1000);
        listRow(list, "Evening Bell").findViewById(R.id.ring_item).performClick();
        idle();
        assertTrue(player.isPlaying());
        Device.playable(FILES + "3001.mp3", 1000);
        listRow(list, "Morning Bell").findViewById(R.id.ring_item).performClick();
        idle();
        assertTrue(player.isPlaying());

        listRow(list, "Evening Bell").findViewById(R.id.setting_btn).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) Device.dialog();
        assertEquals(asList(s(R.string.dialog_radiobtn_phone_call), s(R.string.dialog_radiobtn_mms)), items(dialog));
        shadowOf(dialog).clickOnItem(0);
        idle();
        assertEquals(media(evening), ringtone());

        listRow(list, "Morning Bell").findViewById(R.id.setting_btn).performClick();
        idle();
        dialog = (AlertDialog) Device.dialog();
        assertEquals(3, items(dialog).size());
        // While the server holds the file back, the row shows the ring downloading.
        synchronized (RingServer.start()) {
            shadowOf(dialog).clickOnItem(0);
            Device.waitFor(() -> !listRow(list, "Morning Bell").findViewById(R.id.setting_btn).isEnabled());
        }
        Device.waitFor(() -> listRow(list, "Morning Bell").findViewById(R.id.setting_btn).isEnabled());
        assertEquals("2", row("3001")[0]);
        assertTrue(morning.exists());
        assertEquals(media(morning), ringtone());
    }

    @Test
    public void aRingThatCannotBeOpenedLeavesNoBufferingShownInTheDownloadList() throws Exception {
        BellActivity bell = open();
        choose(pageSetsRing(bell, "3001", "Morning Bell"), 2);
        Device.waitFor(() -> "2".equals(row("3001")[0]));
        assertTrue(saved("3001", "Morning Bell").delete());
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES + "3001.mp3"), new IOException("cannot open"));

        Activity list = downloads(bell);
        listRow(list, "Morning Bell").findViewById(R.id.ring_item).performClick();
        idle();
        assertFalse(listRow(list, "Morning Bell").findViewById(R.id.play_buffer).isShown());
    }

    @Test
    public void aRingAskedForWhileAShortFocusLossKeepsThePausedPlayerPlays() throws Exception {
        // A phone's player refuses a call that its state does not allow.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Releasing the player first means the next play creates a new player, which gets the
        // emulating behavior from the create listener.
        MediaPlayerManager player = MediaPlayerManager.getInstance(Device.app());
        player.releaseMediaPlayer();
        Device.playable(FILES + "3001.mp3", 1000);
        Device.playable(FILES + "3002.mp3", 1000);
        player.startPlay(FILES + "3001.mp3");
        idle();
        assertTrue(player.isPlaying());
        AudioManager audio = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);
        // A transient focus loss pauses the player; asking for a second ring must still end with
        // the player playing.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);

        player.startPlay(FILES + "3002.mp3");
        idle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void theDownloadTableOfTheFormerVersionIsKeptOnUpdate() throws Exception {
        // download.db as the app's version 1 left it, with one ring in its download table.
        File file = Device.app().getDatabasePath(KuYinDownloadHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE download(_id INTEGER PRIMARY KEY AUTOINCREMENT,ringId TEXT,name TEXT,"
                    + "uri TEXT,state INTEGER,save_path TEXT,reserve TEXT);");
            ContentValues values = new ContentValues();
            values.put("ringId", "3002");
            values.put("name", "Evening Bell");
            values.put("uri", FILES + "3002.mp3");
            values.put("state", 0);
            db.insert("download", null, values);
            db.setVersion(1);
        }
        Activity list = downloads(open());
        assertEquals(asList("Evening Bell"), Device.texts(list.findViewById(R.id.download_list)));
    }

    @Test
    public void readingTheDownloadTableAnnouncesNoChange() throws Exception {
        // The array lets the anonymous observer count notifications. A plain query followed by an
        // idle must leave the count at zero.
        int[] changes = { 0 };
        Device.app().getContentResolver().registerContentObserver(KuYinDownloadProvider.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes[0]++;
                    }
                });
        assertNull(row("3001"));
        idle();
        assertEquals(0, changes[0]);
    }

    @Test
    public void theDownloadListFetchesTheRowWhoseDialogIsOpenWhenTheListChanges() throws Exception {
        BellActivity bell = bothRingsDownloaded();
        File morning = saved("3001", "Morning Bell");
        File evening = saved("3002", "Evening Bell");
        // The user has since deleted both rings' files.
        assertTrue(morning.delete());
        assertTrue(evening.delete());

        Activity list = downloads(bell);
        AlertDialog dialog;
        synchronized (RingServer.start()) {
            listRow(list, "Evening Bell").findViewById(R.id.setting_btn).performClick();
            idle();
            shadowOf((AlertDialog) Device.dialog()).clickOnItem(2);
            Device.waitFor(() -> !listRow(list, "Evening Bell").findViewById(R.id.setting_btn).isEnabled());
            listRow(list, "Morning Bell").findViewById(R.id.setting_btn).performClick();
            idle();
            dialog = (AlertDialog) Device.dialog();
        }
        // The second ring arrives while the first one's dialog is open, and the list is queried again.
        Device.waitFor(() -> listRow(list, "Evening Bell").findViewById(R.id.setting_btn).isEnabled());
        assertTrue(evening.exists());
        shadowOf(dialog).clickOnItem(2);
        idle();
        assertEquals(String.format(s(R.string.kuyin_download_toast), "Morning Bell"), ShadowToast.getTextOfLatestToast());
        Device.waitFor(() -> "2".equals(row("3001")[0]));
        assertTrue(morning.exists());
    }

    @Test
    public void withNoDownloadsTheListSaysSo() throws Exception {
        Activity list = downloads(open());
        assertEquals(View.GONE, list.findViewById(R.id.download_list).getVisibility());
        assertEquals(asList(s(R.string.kuyin_download_empty)), Device.texts(list.findViewById(android.R.id.content)));
    }
}
