// Host stand-in: the phone's media provider (authority "media"), which Robolectric lacks. It keeps
// the internal (system) and external (device storage) audio tables on SQLite, with the columns the
// app reads, and serves query, insert, update, delete, getType and openFile (by _data) on
// content://media/<internal|external>/audio/media[/<id>], notifying observers of each change.
package com.obtatec.ringtone.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static MediaStoreProvider sInstalled;
    private SQLiteOpenHelper mHelper;

    /** Registers a new, empty media provider for this run, as a phone has one (closing the last run's). */
    public static MediaStoreProvider install() {
        if (sInstalled != null) {
            sInstalled.mHelper.close();
        }
        sInstalled = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        return sInstalled;
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String volume : new String[] { "internal", "external" }) {
                    // The table has only these columns, so a projection or selection naming
                    // another column of the platform's audio table, such as artist or album, fails
                    // with an SQL error here.
                    db.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " _data TEXT, _display_name TEXT, title TEXT, duration INTEGER,"
                            + " mime_type TEXT, _size INTEGER, date_added INTEGER,"
                            + " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                            + " is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table (volume) of content://media/<volume>/audio/media[/<id>]. */
    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        // Only the audio media tables of the two volumes are served; the platform's provider also
        // serves images, video, files, playlists and more, which throw here.
        if (s.size() < 3 || s.size() > 4 || !s.get(1).equals("audio") || !s.get(2).equals("media")
                || !(s.get(0).equals("internal") || s.get(0).equals("external"))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return s.get(0);
    }

    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() == 4 ? DatabaseUtils.concatenateWhere("_id=?", selection)
                : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() != 4) {
            return selectionArgs;
        }
        String[] id = { uri.getLastPathSegment() };
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        if (!v.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        long id = mHelper.getWritableDatabase().insert(table(uri), null, v);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri, id);
        changed(row);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                args(uri, selectionArgs));
        if (n > 0) {
            changed(uri);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = mHelper.getWritableDatabase().delete(table(uri), where(uri, selection),
                args(uri, selectionArgs));
        if (n > 0) {
            changed(uri);
        }
        return n;
    }

    /** A row's MIME type, or the audio directory type. */
    @Override
    public String getType(Uri uri) {
        if (uri.getPathSegments().size() == 3) {
            table(uri);
            return "vnd.android.cursor.dir/audio";
        }
        return column(uri, MediaStore.MediaColumns.MIME_TYPE);
    }

    /** Opens the row's file (_data). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, MediaStore.MediaColumns.DATA);
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private String column(Uri uri, String column) {
        try (Cursor c = query(uri, new String[] { column }, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
