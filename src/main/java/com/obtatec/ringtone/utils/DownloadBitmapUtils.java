/*
 * Downloads an image over HTTP into a timestamped ".png" file under "ringtone/temp/" on the
 * storage path that StorageUtils returns, and can clear that folder again. getBitmapFromHttp opens
 * the connection and hands the stream and the reply's content length to storeBitmapTemp. That
 * method copies the stream in 1 KB chunks and returns the new file's path. deleteLocalSpreadBitmap
 * removes the entries of the same folder. Failures are printed and come back as a null path rather
 * than being thrown.
 */
package com.obtatec.ringtone.utils;

import android.content.Context;
import android.util.Log;

import com.obtatec.ringtone.media.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadBitmapUtils {

    private static final String TAG = "DownloadBitmapUtils";

    /**
     * Returns the stored file's path, or null when the URL is malformed, the connection or read
     * fails, or the file cannot be written.
     */
    public static String getBitmapFromHttp(Context context, String urlString) {
        String picPath = null;
        InputStream is = null;
        Log.i(TAG, "path=" + urlString);
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            picPath = storeBitmapTemp(context, is, conn.getContentLength());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return picPath;
    }

    public static void deleteLocalSpreadBitmap(Context context) {
        // Passes 0 as the required size, unlike storeBitmapTemp, which passes the download's
        // length.
        String availablePath = StorageUtils.getAvailableSdPath(context, 0L);
        String completePath = availablePath + "/ringtone/temp/";
        File dir = new File(completePath);
        if (dir.exists()) {
            File[] paths = dir.listFiles();
            // Only entries directly in the folder are removed. A non-empty subfolder cannot be
            // deleted this way, and each delete result is ignored.
            for (int i = 0; i < paths.length; i++) {
                paths[i].delete();
            }
        }
    }

    private static String storeBitmapTemp(Context context, InputStream is, long size) {
        FileOutputStream fos = null;
        String fileName = null;
        try {
            // The space requested is the reply's content length; -1 when the server sends none.
            String availablePath = StorageUtils.getAvailableSdPath(context, size);
            String completePath = availablePath + "/ringtone/temp/";
            File dir = new File(completePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The name is the current time in milliseconds, so two downloads stored in the same
            // millisecond write to the same file.
            fileName = completePath + System.currentTimeMillis() + ".png";
            Log.i(TAG, "CompletePath=" + completePath);
            fos = new FileOutputStream(fileName);
            int length = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of stream. Each pass writes only the bytes actually read,
            // which can be fewer than 1024.
            while ((length = is.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Both streams are closed whether or not copying succeeded. Close errors are
            // swallowed, so they never change the returned path.
            try {
                is.close();
                fos.close();
            } catch (Exception e) {
            }
        }
        return fileName;
    }
}
