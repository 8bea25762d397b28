/*
 * Lists the MP3 files in external media storage that have a known duration, and opens the editor
 * for the one the user taps. The query runs in an AsyncTask, and its result picks between the
 * empty view and the list before the cursor is wrapped in a CursorAdapter. The adapter holds the
 * cursor until onDestroy() closes it. A tap reads the row at that position and sends its id, its
 * name without the extension, its path and its duration as string extras, then closes this list.
 */
package com.obtatec.ringtone.bell.diy;

import amigoui.widget.AmigoListView;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.utils.RingToneUtils;

public class BellDiyListActivity extends BaseActivity {
    private static final String TAG = "BellLocalDiyListActivity";

    /**
     * These indexes follow the order of mProjection; changing one means changing the other.
     */
    private static final int COLUMN_INDEX_ID = 0;
    private static final int COLUMN_INDEX_NAME = 1;
    private static final int COLUMN_INDEX_DATA = 2;
    private static final int COLUMN_INDEX_DURATION = 3;
    private static final int COLUMN_INDEX_MIME_TYPE = 4;
    private static final int COLUMN_INDEX_SIZE = 5;
    private AmigoListView mListView;
    private DiyAdapter mAdapter;
    private LinearLayout mEmptyView, mDataView;
    private TextView mEmptyText;
    private final String[] mProjection = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.MIME_TYPE,
        MediaStore.Audio.Media.SIZE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(R.string.bell_diy_list_title);
        setContentView(R.layout.bell_diy_list_activity);
        mListView = (AmigoListView) findViewById(R.id.local_list);
        mDataView = (LinearLayout) findViewById(R.id.dataview);
        mEmptyView = (LinearLayout) findViewById(R.id.layout_go_to_order);
        mEmptyText = (TextView) findViewById(R.id.promt_text);
        mEmptyText.setText(R.string.bell_diy_list_empty);

        // The media query runs off the main thread.
        LocalListAsyncTask task = new LocalListAsyncTask();
        task.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is null if the query never finished, so there is nothing to close.
        if (mAdapter != null && mAdapter.getCursor() != null) {
            mAdapter.getCursor().close();
        }
    }

    // Queries the external MP3 files that have a known duration
    class LocalListAsyncTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            // Selects rows whose MIME type equals the bound argument and whose duration is set.
            String selection = MediaStore.Audio.Media.MIME_TYPE + "=? AND " 
                    + MediaStore.Audio.Media.DURATION + " IS NOT NULL";
            String selectionArgs[] = new String[]{"audio/mpeg"};
            Cursor cursor = getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                    mProjection, selection, selectionArgs, null);
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            if (cursor == null || cursor.getCount() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
                mDataView.setVisibility(View.GONE);
            } else {
                mEmptyView.setVisibility(View.GONE);
                mDataView.setVisibility(View.VISIBLE);
            }
            // The adapter is built even for a null or empty cursor; in that case the list's
            // container is hidden.
            mAdapter = new DiyAdapter(mContext, cursor);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(mItemClickListener);
        }
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                Cursor cursor = mAdapter.getCursor();
                // The list position is used directly as the cursor row.
                cursor.moveToPosition(position);

                Intent intent = new Intent(BellDiyListActivity.this, BellDiyEditActivity.class);
                intent.putExtra("id", cursor.getString(COLUMN_INDEX_ID));
                String name = cursor.getString(COLUMN_INDEX_NAME);
                // Drops the extension, so "song.mp3" becomes "song". A null name or a name without
                // a dot is passed on as it is.
                int dot = name == null ? -1 : name.lastIndexOf(".");
                intent.putExtra("name", dot < 0 ? name : name.substring(0, dot));
                intent.putExtra("path",cursor.getString(COLUMN_INDEX_DATA));
                // Passed as a string; the editor parses it with Integer.parseInt.
                intent.putExtra("duration",cursor.getString(COLUMN_INDEX_DURATION));
                startActivity(intent);
                // Closes the list, so leaving the editor does not come back here.
                finish();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    };

    class DiyAdapter extends CursorAdapter {

        public DiyAdapter(Context context, Cursor c) {
            // The cursor given here is the one onDestroy() later closes.
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            try {
                // The holder was attached to the row in newView().
                final ViewHolder holder = (ViewHolder) view.getTag();
                // Sets the song name
                String name = cursor.getString(COLUMN_INDEX_NAME);
                if (name != null) {
                    // A name without a dot is shown as it is.
                    int dot = name.lastIndexOf(".");
                    // "song.mp3" is shown as "song", the same stripping the click listener
                    // applies.
                    holder.mName.setText(dot < 0 ? name : name.substring(0, dot));
                }
                // Sets the duration
                String duration = cursor.getString(COLUMN_INDEX_DURATION);

                // The duration string goes straight to the formatter, as in the editor.
                holder.mDuration.setText(RingToneUtils.formatDuration(duration));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The holder stores the two text views, so bindView() on a reused row needs no
            // lookups.
            View view = mLayoutInflater.inflate(R.layout.bell_diy_list_item, null);
            ViewHolder holder = new ViewHolder();
            holder.mName = (TextView) view.findViewById(R.id.name);
            holder.mDuration = (TextView) view.findViewById(R.id.duration);
            view.setTag(holder);
            return view;
        }

    }

    /**
     * Stores a row's text views on the row itself through setTag().
     */
    static class ViewHolder {
        TextView mName;
        TextView mDuration;
    }
}
