// Host stand-in: the media scanner. Robolectric's MediaScannerConnection.scanFile only records the
// paths and never calls back. This shadow does what the phone's scanner does for an audio file in
// device storage: it adds (or updates) the file's row in MediaStoreProvider's external table, typed
// by its folder (Ringtones, Notifications, Alarms, else music), with the duration of a constant
// bit-rate MP3 read from its first frame header, and calls onScanCompleted with the row's Uri. A file
// outside device storage, missing, or not audio gets a null Uri. The callback runs on the caller's
// thread.
package com.obtatec.ringtone.host;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    private static final int[] MPEG1_KBPS = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
    private static final int[] MPEG2_KBPS = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (int i = 0; i < paths.length; i++) {
            Uri uri = scan(context, paths[i], mimeTypes == null ? null : mimeTypes[i]);
            if (callback != null) {
                callback.onScanCompleted(paths[i], uri);
            }
        }
    }

    private static Uri scan(Context context, String path, String mimeType) {
        File file = new File(path);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mime = mimeType != null ? mimeType
                : ext.equals("mp3") ? "audio/mpeg" : ext.equals("ogg") ? "application/ogg" : null;
        if (!file.isFile() || !file.getAbsolutePath().startsWith(root) || mime == null) {
            return null;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        boolean ring = lower.contains("/ringtones/");
        boolean notif = lower.contains("/notifications/");
        boolean alarm = lower.contains("/alarms/");
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The title is always the file name without its extension; the platform's scanner prefers
        // a title tag in the file when there is one.
        v.put(MediaStore.MediaColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        // An OGG file gets a null duration here, since only an MP3 frame header is read; the
        // platform's scanner measures both.
        v.put(MediaStore.Audio.AudioColumns.DURATION, mp3Duration(file));
        v.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ring ? 1 : 0);
        v.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, notif ? 1 : 0);
        v.put(MediaStore.Audio.AudioColumns.IS_ALARM, alarm ? 1 : 0);
        v.put(MediaStore.Audio.AudioColumns.IS_MUSIC, lower.contains("/music/") || !(ring || notif || alarm) ? 1 : 0);
        ContentResolver resolver = context.getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = resolver.query(table, new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() }, null)) {
            if (c != null && c.moveToFirst()) {
                Uri row = Uri.withAppendedPath(table, c.getString(0));
                resolver.update(row, v, null, null);
                return row;
            }
        }
        return resolver.insert(table, v);
    }

    /** Milliseconds of a constant bit-rate MPEG layer III file, or null when no frame header is found. */
    private static Long mp3Duration(File file) {
        byte[] b = new byte[4096];
        int n;
        try (FileInputStream in = new FileInputStream(file)) {
            n = in.read(b);
        } catch (IOException e) {
            return null;
        }
        int pos = 0;
        if (n >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            pos = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        }
        if (pos + 3 >= n || (b[pos] & 0xff) != 0xff || (b[pos + 1] & 0xe6) != 0xe2) {
            return null;
        }
        int version = (b[pos + 1] >> 3) & 3;
        int index = (b[pos + 2] >> 4) & 15;
        if (version == 1 || index == 0 || index == 15) {
            return null;
        }
        return (file.length() - pos) * 8 / (version == 3 ? MPEG1_KBPS : MPEG2_KBPS)[index];
    }
}
