/*
 * Content provider over the download table. It serves two URI forms: .../download for the whole
 * table and .../download/# for rows whose ringId equals the number. Each operation opens the
 * database through KuYinDownloadHelper, matches the URI and throws IllegalArgumentException for
 * any other form.
 */
package com.obtatec.ringtone.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class KuYinDownloadProvider extends ContentProvider {

    private KuYinDownloadHelper mOpenHelper;

    public static final String AUTHORITY = "com.obtatec.ringtone.download";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
            + "/download");

    /**
     * Match codes returned by sURLMatcher.
     */
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_ID = 2;

    private static final UriMatcher sURLMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        sURLMatcher.addURI(AUTHORITY, "download", DOWNLOAD);
        // The # wildcard matches only a numeric last segment.
        sURLMatcher.addURI(AUTHORITY, "download/#", DOWNLOAD_ID);
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new KuYinDownloadHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        // 返回一个可用来sqlite数据库的操作类
        SQLiteDatabase db = this.mOpenHelper.getWritableDatabase();
        switch (sURLMatcher.match(uri)) {
        case DOWNLOAD:
            count = db.delete(KuYinDownloadHelper.TABLE_NAME, selection,
                    selectionArgs);
            break;
        case DOWNLOAD_ID:
            // The number is compared with the ringId column, not _id. For example, .../download/42
            // deletes rows with ringId 42 that also satisfy any caller selection.
            long ringId = ContentUris.parseId(uri);
            selection = KuYinDownloadHelper.COLUMN_NAME_RING_ID + "=" + ringId
                    + (!TextUtils.isEmpty(selection) ? " and (" + selection
                            + ")" : "");
            count = db.delete(KuYinDownloadHelper.TABLE_NAME, selection,
                    selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Cannot delete from URL: " + uri);
        }
        // 使用getContentResolver().notifyChange()方法通知监听器，数据库已经改变
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (sURLMatcher.match(uri)) {
        case DOWNLOAD:
            // Directory type for the table URI and item type for the numbered URI.
            type = "vnd.android.cursor.dir/download";
            break;
        case DOWNLOAD_ID:
            type = "vnd.android.cursor.item/download";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI" + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // 返回一个可用来sqlite数据库的操作类
        SQLiteDatabase db = this.mOpenHelper.getWritableDatabase();
        long rowid = 0;
        switch (sURLMatcher.match(uri)) {
        case DOWNLOAD:
            rowid = db
                    .insert(KuYinDownloadHelper.TABLE_NAME, "save_path", values);
            break;
        default:
            throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
        // The appended number is the new _id, or -1 if the insert failed. The download/# route
        // matches rows by ringId, not by this id.
        Uri insertUri = ContentUris.withAppendedId(uri, rowid);
        getContext().getContentResolver().notifyChange(uri, null);
        return insertUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        Cursor c = null;
        // 返回一个可用来sqlite数据库的操作类
        SQLiteDatabase db = this.mOpenHelper.getReadableDatabase();
        switch (sURLMatcher.match(uri)) {
        case DOWNLOAD:
            c = db.query(KuYinDownloadHelper.TABLE_NAME, projection, selection,
                    selectionArgs, null, null, sortOrder);
            break;
        case DOWNLOAD_ID:
            long ringId = ContentUris.parseId(uri);
            String where = KuYinDownloadHelper.COLUMN_NAME_RING_ID + "=" + ringId;
            // The caller selection is joined to the ringId test with and, in parentheses.
            if (selection != null && !"".equals(selection)) {
                where = "(" + selection + ") and " + where;
            }
            c = db.query(KuYinDownloadHelper.TABLE_NAME, projection, where,
                    selectionArgs, null, null, sortOrder);
            break;
        default:
            throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
        // Ties the cursor to the requested URI, so a notifyChange on that URI, such as the one
        // from delete or insert, signals its observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {

        int count = 0;
        // 返回一个可用来sqlite数据库的操作类
        SQLiteDatabase db = this.mOpenHelper.getWritableDatabase();
        switch (sURLMatcher.match(uri)) {
        case DOWNLOAD:
            count = db.update(KuYinDownloadHelper.TABLE_NAME, values,
                    selection, selectionArgs);
            break;
        case DOWNLOAD_ID:
            long ringId = ContentUris.parseId(uri);
            String where = KuYinDownloadHelper.COLUMN_NAME_RING_ID + "=" + ringId;
            if (selection != null && !"".equals(selection)) {
                where = "(" + selection + ") and " + where;
            }
            count = db.update(KuYinDownloadHelper.TABLE_NAME, values,
                    where, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
        // Number of rows changed. Unlike insert and delete, this path sends no change
        // notification.
        return count;
    }

}
