/*
 * SQLite helper for download.db, which holds one table of per-ring download records. The CREATE
 * TABLE statement is built once in the constructor and reused by both onCreate and onUpgrade, so a
 * fresh install and an upgrade end with the same schema. The index constants follow the column
 * order of that statement.
 */
package com.obtatec.ringtone.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KuYinDownloadHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "download.db";
    public static final String TABLE_NAME = "download";
    public static final int DATABASE_VERSION = 2;

    private String mCreateSql;

    public static final String COLUMN_NAME_ID = "_id";
    public static final String COLUMN_NAME_RING_ID = "ringId";
    public static final String COLUMN_NAME_RING_NAME = "name";
    public static final String COLUMN_NAME_DOWNLOAD_URI = "uri";
    public static final String COLUMN_NAME_DOWNLOAD_STATE = "state";
    public static final String COLUMN_NAME_SAVE_PATH = "save_path";
    public static final String COLUMN_NAME_RESERVE = "reserve";

    /**
     * These positions match a cursor only when its projection lists the columns in table order,
     * for example a null projection.
     */
    public static final int COLUMN_INDEX_ID = 0;
    public static final int COLUMN_INDEX_RING_ID = 1;
    public static final int COLUMN_INDEX_RING_NAME = 2;
    public static final int COLUMN_INDEX_DOWNLOAD_URI = 3;
    public static final int COLUMN_INDEX_DOWNLOAD_STATE = 4;
    public static final int COLUMN_INDEX_SAVE_PATH = 5;
    public static final int COLUMN_INDEX_RESERVE = 6;

    /**
     * Values stored in the state column.
     */
    public static final int DOWNLOAD_STATE_IDLE = 0;
    public static final int DOWNLOAD_STATE_DOWNLOADING = 1;
    public static final int DOWNLOAD_STATE_DOWNLOADED = 2;

    public KuYinDownloadHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Built in the constructor, before any database is opened, because onCreate and onUpgrade
        // only run once getReadableDatabase or getWritableDatabase is called.
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(");
        // With AUTOINCREMENT, _id values of deleted rows are not handed out again.
        builder.append(COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
        builder.append(COLUMN_NAME_RING_ID + " TEXT,");
        builder.append(COLUMN_NAME_RING_NAME + " TEXT,");
        builder.append(COLUMN_NAME_DOWNLOAD_URI + " TEXT,");
        builder.append(COLUMN_NAME_DOWNLOAD_STATE + " INTEGER,");
        builder.append(COLUMN_NAME_SAVE_PATH + " TEXT,");
        builder.append(COLUMN_NAME_RESERVE + " TEXT);");
        mCreateSql = builder.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when download.db does not exist yet.
        db.execSQL(mCreateSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs when the stored database version is below DATABASE_VERSION. A download table
        // that the older version already holds is kept with its rows.
        db.execSQL(mCreateSql);
    }

}
