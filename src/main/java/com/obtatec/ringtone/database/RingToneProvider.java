/*
 * Exposes a single SQLite table of prelisten records through a content provider under the
 * com.obtatec.ringtone authority. A static UriMatcher sorts incoming URIs into either the whole
 * table or one row by id. For the id case, an _id=? clause and its argument are appended to the
 * caller's selection before the database is touched. The nested SQLiteOpenHelper creates the table
 * at version 4 and upgrades older databases one version at a time. Successful inserts, deletes and
 * updates notify both the affected URI and the table URI, and query cursors watch the authority
 * root so they see those changes.
 */
package com.obtatec.ringtone.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RingToneProvider extends ContentProvider {
    public static final String TAG = "RingToneProviderTag";

    public static final String AUTHORITY = "com.obtatec.ringtone";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Match codes returned by URI_MATCHER; PRELISTENS_ID covers paths with a trailing numeric id,
     * such as prelistens/5.
     */
    static final int PRELISTENS = 10;
    static final int PRELISTENS_ID = 11;

    RingToneDatabaseHelper mOpenHelper;
    /**
     * Unregistered paths match as NO_MATCH (-1), which query, insert and delete reject with
     * UnsupportedOperationException.
     */
    static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static final String TABLE_PRELISTENS = "prelistens";

    static {
        URI_MATCHER.addURI(AUTHORITY, "prelistens", PRELISTENS);
        // The # wildcard matches only digits, so prelistens/abc does not resolve to PRELISTENS_ID.
        URI_MATCHER.addURI(AUTHORITY, "prelistens/#", PRELISTENS_ID);
    }

    /**
     * Column names of the prelistens table, used by the CREATE statement and by the upgrade steps
     * that add columns to older databases.
     */
    public interface Prelistens {
        String _ID = "_id";
        String MUSIC_ID = "music_id";
        String SONG_NAME = "song_name";
        String SINGER_NAME = "singer_name";
        String URL = "url";
        String VALIDATE = "validate";
        String NUMBER = "number";
        String PRICE = "price";
        String DATE = "date";
        String SIZE = "size";
        String PRELISTEN_TIME = "prelisten_time";
        String REMARK = "remark";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "prelistens");
    }

    /**
     * Builds prelistens.db inside the external files directory, a different place from the private
     * database directory SQLiteOpenHelper uses for the same name. If getExternalFilesDir returns
     * null, new File(null, name) yields just the relative name.
     */
    static File getOldDatabasePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        return new File(dir, "prelistens.db");
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database is opened, and onCreate or onUpgrade run, on
        // the first getWritableDatabase or getReadableDatabase call.
        mOpenHelper = new RingToneDatabaseHelper(getContext());
        return true;
    }

    SQLiteDatabase getWritableDatabase() {
        return mOpenHelper.getWritableDatabase();
    }

    SQLiteDatabase getReadableDatabase() {
        return mOpenHelper.getReadableDatabase();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = null;
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) {
            return null;
        }

        int match = URI_MATCHER.match(uri);

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (match) {
            case PRELISTENS:
                qb.setTables(TABLE_PRELISTENS);
                break;
            case PRELISTENS_ID:
                // For prelistens/7 with selection "price>?" and args ["0"], this becomes
                // "(price>?) AND (_id=?)" with args ["0", "7"]; with a null selection it is just
                // "_id=?".
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] { Long.toString(ContentUris.parseId(uri)) });
                qb.setTables(TABLE_PRELISTENS);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URL " + uri.toString());
        }

        try {
            // Grouping, having and limit are all null; any exception, such as an unknown column in
            // the caller's selection, is swallowed and the caller receives null.
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
            // The cursor watches the authority root including descendants, so a change notified on
            // prelistens or on any single row reaches it.
            c.setNotificationUri(getContext().getContentResolver(), AUTHORITY_URI);
        } catch (Throwable e) {
            c = null;
        }

        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri result = null;
        long rowID = -1;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return result;
        }

        int match = URI_MATCHER.match(uri);
        switch (match) {
            case PRELISTENS:
                try {
                    // db.insert returns -1 when the row is rejected, and a thrown error leaves
                    // rowID at its initial -1, so in both cases no URI is returned and nobody is
                    // notified.
                    rowID = db.insert(TABLE_PRELISTENS, "", initialValues);
                } catch (Throwable e) {
                }
                if (rowID >= 0) {
                    // For rowID 12 the result is prelistens/12. Only PRELISTENS is accepted here,
                    // so inserting through an id URI throws.
                    result = ContentUris.withAppendedId(uri, rowID);
                    notifyChange(result);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown insert URI " + uri);
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int deleteRows = 0;
        SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            return deleteRows;
        }
        int match = URI_MATCHER.match(uri);

        switch (match) {
            case PRELISTENS:
                try {
                    // The caller's where and whereArgs are passed through unchanged for the
                    // whole-table URI.
                    deleteRows = db.delete(TABLE_PRELISTENS, where, whereArgs);
                } catch (Throwable e) {
                }
                break;
            case PRELISTENS_ID:
                where = DatabaseUtils.concatenateWhere(where, "prelistens._id=?");
                whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs,
                        new String[] { Long.toString(ContentUris.parseId(uri)) });
                try {
                    deleteRows = db.delete(TABLE_PRELISTENS, where, whereArgs);
                } catch (Throwable e) {
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown delete URI " + uri);
        }

        // Observers are told only when at least one row was removed.
        if (deleteRows > 0) {
            notifyChange(uri);
        }

        return deleteRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int rows = 0;

        // Any URI that is not an id URI updates the table with the caller's where unchanged, and
        // errors from db.update reach the caller.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // For an id URI only that row is updated, as in query and delete.
        if (URI_MATCHER.match(uri) == PRELISTENS_ID) {
            where = DatabaseUtils.concatenateWhere(where, "_id=?");
            whereArgs = DatabaseUtils.appendSelectionArgs(whereArgs,
                    new String[] { Long.toString(ContentUris.parseId(uri)) });
        }
        rows = db.update(TABLE_PRELISTENS, values, where, whereArgs);

        if (rows > 0) {
            notifyChange(uri);
        }

        return rows;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * With a null observer argument, every registered observer of the specific URI, and then of
     * the table URI, is called.
     */
    private void notifyChange(Uri uri) {
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(uri, null);
        cr.notifyChange(Prelistens.CONTENT_URI, null);
    }

    static final class RingToneDatabaseHelper extends SQLiteOpenHelper {
        /**
         * Same file name as getOldDatabasePath, but SQLiteOpenHelper resolves it in the app's
         * private database directory.
         */
        private static final String DATABASE_NAME = "prelistens.db";

        /**
         * Raising this number makes the next open call onUpgrade with the stored version and this
         * one.
         */
        private static final int DATABASE_VERSION = 4;

        public RingToneDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(TAG, "开始创建数据库");
            // A fresh install gets the full version-4 schema directly, including size, remark and
            // prelisten_time, so none of the upgrade steps run for it.
            String sql = new StringBuilder(256)
                    .append("CREATE TABLE ").append(TABLE_PRELISTENS).append(" (")
                    .append(Prelistens._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append(Prelistens.MUSIC_ID).append(" TEXT,")
                    .append(Prelistens.SONG_NAME).append(" TEXT,")
                    .append(Prelistens.SINGER_NAME).append(" TEXT,")
                    .append(Prelistens.URL).append(" TEXT,")
                    .append(Prelistens.VALIDATE).append(" TEXT,")
                    .append(Prelistens.NUMBER).append(" TEXT,")
                    .append(Prelistens.PRICE).append(" INTEGER,")
                    .append(Prelistens.DATE).append(" INTEGER,")
                    .append(Prelistens.SIZE).append(" TEXT,")
                    .append(Prelistens.PRELISTEN_TIME).append(" TEXT,")
                    .append(Prelistens.REMARK).append(" TEXT")
                    .append(");")
                    .toString();
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Applies every intermediate step in ascending order. From version 2 to 4 the list is
            // [3, 4], so the V3 step runs before the V4 step; versions without a case are skipped.
            List<Integer> lostVersions = getLostVersions(oldVersion, newVersion);
            for (int version : lostVersions) {
                switch (version) {
                    case 3:
                        Log.i(TAG, "数据库升级为版本3 开始----");
                        updateToV3FromV2(db);
                        Log.i(TAG, "数据库升级为版本3 完成----");
                        break;
                    case 4:
                        Log.i(TAG, "数据库升级为版本4 开始----");
                        updateToV4FromV3(db);
                        Log.i(TAG, "数据库升级为版本4 完成----");
                        break;
                    default:
                        break;
                }
            }
        }

        private List<Integer> getLostVersions(int oldVersion, int newVersion) {
            List<Integer> lostVersions = new ArrayList<Integer>();
            // Empty when oldVersion is at least newVersion; (1, 4) gives [2, 3, 4].
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                lostVersions.add(i);
            }
            return lostVersions;
        }

        private void updateToV4FromV3(SQLiteDatabase db) {
            // Existing rows read the declared default for the new column.
            String sql = "ALTER TABLE " + TABLE_PRELISTENS + " ADD COLUMN "
                    + Prelistens.PRELISTEN_TIME + " TEXT DEFAULT \"0\"";
            db.execSQL(sql);
        }

        private void updateToV3FromV2(SQLiteDatabase db) {
            Cursor query = null;
            try {
                // The table is read only to inspect its column names. If size or remark already
                // exists, the step returns without altering anything, avoiding a duplicate-column
                // error from ALTER TABLE.
                query = db.query(TABLE_PRELISTENS, null, null, null, null, null, null);
                if (query != null) {
                    String[] columnNames = query.getColumnNames();
                    for (String columnName : columnNames) {
                        if (Prelistens.SIZE.equals(columnName)
                                || Prelistens.REMARK.equals(columnName)) {
                            Log.i(TAG, "updateToV3FromV2"
                                    + "  -----------return");
                            // The finally block still closes the cursor after this early return.
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // A failed probe, such as a missing table, is only logged, and the ALTER
                // statements below still run.
                e.printStackTrace();
            } finally {
                if (query != null) {
                    query.close();
                }
            }

            // SQLite's ADD COLUMN takes one column per statement, so size and remark are added by
            // two separate statements.
            String sql = "ALTER TABLE " + TABLE_PRELISTENS + " ADD COLUMN " + Prelistens.SIZE
                    + " TEXT DEFAULT \"\"";
            db.execSQL(sql);
            sql = "ALTER TABLE " + TABLE_PRELISTENS + " ADD COLUMN " + Prelistens.REMARK
                    + " TEXT DEFAULT \"\"";
            db.execSQL(sql);
        }
    }
}
