/*
 * Downloads a ring over HTTP into ringtone/download/<ringId>/<name><extension> under a storage
 * path chosen by StorageUtils. It then asks the media scanner to index the file and reports the
 * outcome to a Handler. Connecting and copying block the calling thread. A success message is sent
 * from the scan callback and carries the ringId, path, media URI and the profileType in arg1. Any
 * exception sends a fail message with the ringId.
 */
package com.obtatec.ringtone.database;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obtatec.ringtone.media.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class KuYinDownloadUtils {

    public static void downloadRing(final Handler handler,
            final int profileType, Context context, String downloaduri,
            String name, final String ringId) {

        InputStream inputStream = null;
        FileOutputStream outStream = null;
        try {
            Log.i("KuYinDownloadUtils", "downloaduri=" + downloaduri);
            Log.i("KuYinDownloadUtils", "name=" + name);
            URL url = new URL(downloaduri);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            // The 15,000 ms limit applies to connecting only.
            connection.setConnectTimeout(15 * 1000);
            connection.connect();
            inputStream = connection.getInputStream();
            // available() only estimates the bytes readable without blocking, so the size hint
            // passed to StorageUtils can be smaller than the full file.
            String availablePath = StorageUtils.getAvailableSdPath(context,
                    inputStream.available());
            File downloadDir = new File(availablePath + "/ringtone/download");
            availablePath = availablePath + "/ringtone/download/" + ringId;
            File file = new File(availablePath);
            // The check compares canonical paths, so a ringId containing .. that resolves outside
            // downloadDir is rejected. The IOException reaches the catch and becomes a fail
            // message. allowSame lets the ring folder equal downloadDir itself.
            if (!isWithin(downloadDir, file, true)) {
                throw new IOException("Invalid ring id: " + ringId);
            }
            if (!file.exists()) {
                // Creates the ringId folder and any missing parents.
                file.mkdirs();
            }

            // The extension starts at the last dot of the URL path's last segment, e.g.
            // "a/b.mp3?x=1" gives ".mp3". A segment with no dot gets ".mp3", the type the scan
            // below uses.
            String urlFileName = new File(url.getPath()).getName();
            String filetype = urlFileName.lastIndexOf(".") != -1 ? urlFileName.substring(
                    urlFileName.lastIndexOf("."), urlFileName.length()) : ".mp3";
            availablePath = availablePath + "/" + name + filetype;
            // allowSame is false here, so the file must lie strictly inside the ring folder; a
            // name with .. that climbs out is rejected.
            if (!isWithin(file, new File(availablePath), false)) {
                throw new IOException("Invalid file name: " + name + filetype);
            }
            Log.i("KuYinDownloadUtils", "availablePath=" + availablePath);
            outStream = new FileOutputStream(availablePath);

            byte[] buffer = new byte[1024];
            int len = 0;

            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((len = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }

            // The MIME type is looked up for mp3 whatever extension the saved file has.
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp3");

            MediaScannerConnection.scanFile(context,
                    new String[] { availablePath }, new String[] { type },
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            // Called on the scanner's thread once indexing ends; the message is
                            // delivered on the handler's own thread.
                            sendSuccessMessage(handler, ringId, path, uri,
                                    profileType);
                        }
                    });

        } catch (Exception e) {
            sendFailMessage(handler, ringId);
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

    }

    /**
     * Reports whether target lies inside base, resolving .. and symbolic links through canonical
     * paths. The separator is added before the prefix test so that /a/bc is not counted as inside
     * /a/b, while /a/b/c is.
     */
    private static boolean isWithin(File base, File target, boolean allowSame)
            throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (allowSame && targetPath.equals(basePath)) {
            return true;
        }
        String prefix = basePath.endsWith(File.separator) ? basePath
                : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    private static void sendFailMessage(Handler handler, String ringId) {
        // The ringId under the fail key lets the receiver tell which download failed.
        Message mes = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("fail", ringId);
        mes.setData(b);
        mes.sendToTarget();
    }

    private static void sendSuccessMessage(Handler handler, String ringId,
            String savePath, Uri uri, int profileType) {
        // Results go in the bundle under the success, savePath and uri keys. profileType travels
        // separately in arg1.
        Message mes = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putParcelable("uri", uri);
        b.putString("success", ringId);
        b.putString("savePath", savePath);
        mes.arg1 = profileType;
        mes.setData(b);
        mes.sendToTarget();
    }
}
