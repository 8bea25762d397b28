/*
 * Records that a ring was prelistened, in the provider's Prelistens table. If a row with the same
 * music id exists, only its date is refreshed. Otherwise the full row is inserted, after the
 * oldest row with the same remark is dropped when that remark already holds MAX rows. Every
 * database step goes through the ContentResolver.
 */
package com.obtatec.ringtone.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class DatabaseHelper {

    private static final String TAG = "DatabaseHelper";
    /**
     * Row cap for each remark value. It is checked with ==, so trimming happens when the remark's
     * count is exactly 20.
     */
    private static final int MAX = 20;

    /**
     * Returns without effect when context or info is null.
     */
    public static void insertRingTone(Context context, PrelistenInfo info) {
        if (context == null || info == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // Date is stored in whole seconds; for example 12,345 ms becomes 12. The same stamp serves
        // both the update and the insert path, and it orders the trim query.
        values.put("date",
                System.currentTimeMillis() / 1000);
        ContentResolver cr = context.getContentResolver();
        String where = "music_id=?";
        String[] whereArgs = new String[] { String.valueOf(info.mMusicId) };
        Cursor cursor = null;
        String projection[] = new String[] { "_id", };
        try {
            cursor = cr.query(RingToneProvider.Prelistens.CONTENT_URI,
                    projection, where, whereArgs, null);
            // At this point values holds only the date, so an existing row keeps its other columns
            // and only gets a newer date.
            if (cursor != null && cursor.getCount() > 0) {
                cr.update(RingToneProvider.Prelistens.CONTENT_URI, values,
                        where, whereArgs);
                return;
            }
        } catch (Exception e) {
            // A failed lookup or update is printed and falls through to the insert path below.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Filled only after the existence check, so the update above never overwrites these
        // columns.
        values.put("music_id", info.mMusicId);
        values.put("song_name",
                info.mSongName);
        values.put("singer_name",
                info.mSingerName);
        values.put("url", info.mUrl);
        values.put("validate", info.mValidate);
        values.put("number", info.mNumber);
        values.put("price", info.mPrice);
        values.put("remark", info.mRemark);
        values.put("size", info.mSize);
        values.put("prelisten_time",
                info.mPrelistenTime);
        try {
            if ("cmcc".equals(info.mRemark)) {
                // Rows are listed newest first by date, so the cursor's last row is the oldest for
                // that remark.
                cursor = cr.query(RingToneProvider.Prelistens.CONTENT_URI,
                        projection, "remark"
                                + "=?", new String[] { "cmcc" },
                        "date" + " desc");
            } else if ("unicom".equals(info.mRemark)) {
                cursor = cr.query(RingToneProvider.Prelistens.CONTENT_URI,
                        projection, "remark"
                                + "=?", new String[] { "unicom" },
                        "date" + " desc");
            } else if ("bell".equals(info.mRemark)) {
                cursor = cr.query(RingToneProvider.Prelistens.CONTENT_URI,
                        projection, "remark"
                                + "=?", new String[] { "bell" },
                        "date" + " desc");
            }
            // keep at most MAX entries per remark by dropping the oldest one
            if (cursor != null && cursor.getCount() == MAX) {
                // Deletes that oldest row through its _id appended to the content URI, which makes
                // room for the insert below.
                if (cursor.moveToLast()) {
                    int id = cursor.getInt(0);
                    Uri uri = Uri.withAppendedPath(
                            RingToneProvider.Prelistens.CONTENT_URI,
                            String.valueOf(id));
                    cr.delete(uri, null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs whether or not the trim step succeeded or threw.
        cr.insert(RingToneProvider.Prelistens.CONTENT_URI, values);
    }

    /**
     * Plain holder whose fields are written to the columns of the same meaning; mPrice is the only
     * int.
     */
    public static class PrelistenInfo {

        public String mMusicId;
        public String mSongName;
        public String mSingerName;
        public String mUrl;
        public String mValidate;
        public String mNumber;
        public int mPrice;
        public String mRemark;
        public String mSize;
        public String mPrelistenTime;
    }

}
