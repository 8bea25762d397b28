/*
 * Queries MediaStore audio for one location and returns the rows sorted by title. Location 0 reads
 * internal audio limited to rows flagged for the current type; any other location reads all
 * external audio. The setType override keeps its own copy of the type, TYPE_RINGTONE until set, so
 * getCursorByLocation always filters by the type last set.
 */
package com.obtatec.ringtone.settings;

import android.app.Activity;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * RingtoneManager that also lists the tones of one location: 0 the system tones of the current
 * type (internal audio), 1 the tones in device storage (external audio). Rows hold, by index:
 * 0 id, 1 file name with extension, 2 base content URI, 3 title, 4 duration in ms, 5 file path.
 */
public class GNRingtoneManager extends RingtoneManager {
    private final Activity mActivity;
    private int mType = TYPE_RINGTONE;

    public GNRingtoneManager(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    public void setType(int type) {
        super.setType(type);
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public Cursor getCursorByLocation(int location) {
        // Any value other than 0, not only 1, selects external storage.
        Uri uri = location == 0 ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The third column is a constant, the URI quoted as an SQL string literal, so every row
        // carries its base URI next to its id.
        String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
                "'" + uri + "'", MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA };
        // Only internal tones are filtered by type: after setType(TYPE_ALARM), for example, the
        // selection is is_alarm=1. External rows come back with no filter, whatever their kind.
        String selection = location == 0 ? getTypeColumn() + "=1" : null;
        // ContentResolver.query can return null, so callers must check the cursor before using it.
        return mActivity.getContentResolver().query(uri, projection, selection, null,
                MediaStore.Audio.Media.TITLE);
    }

    /**
     * Any type other than notification or alarm, including combined masks such as TYPE_ALL, falls
     * back to the ringtone column.
     */
    private String getTypeColumn() {
        switch (getType()) {
            case TYPE_NOTIFICATION:
                return MediaStore.Audio.Media.IS_NOTIFICATION;
            case TYPE_ALARM:
                return MediaStore.Audio.Media.IS_ALARM;
            default:
                return MediaStore.Audio.Media.IS_RINGTONE;
        }
    }
}
