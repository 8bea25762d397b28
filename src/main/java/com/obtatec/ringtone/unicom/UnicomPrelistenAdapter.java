/*
 * Shows Unicom ring entries from a cursor as a list where one row at a time can be expanded to
 * preview it, and each row has a button to start ordering it. A row tap updates mItemStatus and
 * mCurItem, stops or switches playback on the shared MediaPlayerManager, and asks the activity's
 * async handler to validate and price the ring. The row button either opens the login screen or
 * shows a progress dialog and starts an open-status check. As a registered media status listener,
 * the adapter redraws the list on each state change, so the expanded row follows the player's
 * current status.
 */
package com.obtatec.ringtone.unicom;

import amigoui.app.AmigoProgressDialog;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.cmcc.AsyncHandler;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.media.MediaStatusListener;
import com.obtatec.ringtone.utils.ClickUtils;
import com.obtatec.ringtone.utils.NetworkUtils;
import com.obtatec.ringtone.utils.SharedPreferenceUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.HashMap;
import java.util.Map;

public class UnicomPrelistenAdapter extends BaseAdapter implements MediaStatusListener {

    public static final int INDEX_MUSIC_ID = 0;
    public static final int INDEX_SONG_NAME = 1;
    public static final int INDEX_SINGER_NAME = 2;
    /**
     * Index 3 (prelisten_time) has no constant; these indexes are only valid for cursors built
     * with RINGS_PROJECTION.
     */
    public static final int INDEX_URL = 4;

    public static final String TAG = "UnicomPrelistenAdapter";

    /**
     * Column order must match the INDEX_ constants: music_id at 0, song_name at 1, singer_name at
     * 2, url at 4.
     */
    public static final String[] RINGS_PROJECTION = { "music_id", "song_name", "singer_name", "prelisten_time",
            "url", "remark", "size" };

    private LayoutInflater mInflater;
    /**
     * Set by the row button listener to the tapped row before login or the open check starts.
     */
    public int mCurrentPosition;
    protected Cursor mCursor;
    private UnicomPrelistenOrderedActivity mContext;

    /**
     * One expanded flag per cursor row, indexed by list position; set to true only for mCurItem.
     */
    private boolean[] mItemStatus;
    /**
     * -1 means no row is expanded.
     */
    private int mCurItem = -1;
    protected View mCurItemView;

    /**
     * Music id of the last row whose preview was requested; reported with the play-start
     * statistics event.
     */
    private String mMusicId = "";
    protected String mAutoNumber;
    protected AmigoProgressDialog mDialog;

    public UnicomPrelistenAdapter(UnicomPrelistenOrderedActivity context, Cursor c) {
        mCursor = c;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // A null or empty cursor leaves mItemStatus null; getCount then returns 0, so getView is
        // not called.
        if (c != null && c.getCount() > 0) {
            mItemStatus = new boolean[c.getCount()];
        }
    }

    @Override
    public int getCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the shared cursor moved to the row, so a later move changes what the caller
        // reads.
        return mCursor != null && mCursor.moveToPosition(position) ? mCursor : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (null == convertView) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.unicom_ring_list_item, null);
            viewHolder.mSongName = (TextView) convertView.findViewById(R.id.song_name);
            viewHolder.mSingerName = (TextView) convertView.findViewById(R.id.singer_name);
            viewHolder.mSettingButton = (ImageButton) convertView.findViewById(R.id.op_bttn);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The position is stored in the holder so the single shared row listener can find which
        // row was tapped.
        viewHolder.mPosition = position;
        mCursor.moveToPosition(position);
        viewHolder.mSongName.setText(mCursor.getString(INDEX_SONG_NAME));
        viewHolder.mSingerName.setText(mCursor.getString(INDEX_SINGER_NAME));

        convertView.setOnClickListener(mItemClickListener);
        // Boxed position read back by mCrbtBttnClickListener to move the cursor to this row.
        viewHolder.mSettingButton.setTag(Integer.valueOf(position));
        viewHolder.mSettingButton.setOnClickListener(mCrbtBttnClickListener);
        // Expanded state is re-applied on every bind because a recycled view may still show
        // another row's controls.
        showItemExtra(convertView, mItemStatus[position]);

        return convertView;
    }

    /**
     * Collapsed rows hide the control area; the expanded row reads the manager's current status.
     * IDLE hides both the spinner and the play icon, PREPARING shows only the spinner, PLAYING
     * shows only the animated icon, and any other status leaves both as they were.
     */
    private void showItemExtra(View convertView, boolean showControlLayout) {
        View controlLayout = convertView.findViewById(R.id.media_control_layout);
        if (!showControlLayout) {
            controlLayout.setVisibility(View.GONE);
        } else {
            controlLayout.setVisibility(View.VISIBLE);
            ImageView playButton = (ImageView) controlLayout.findViewById(R.id.play_bttn);
            ProgressBar bufferProgress = (ProgressBar) controlLayout.findViewById(R.id.init_progress);
            MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mContext);
            int status = mediaMgr.getMediaStatus();
            switch (status) {
            case MediaPlayerManager.MEDIA_STATUS_IDLE:
                bufferProgress.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                break;
            case MediaPlayerManager.MEDIA_STATUS_PREPARING:
                bufferProgress.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
                break;
            case MediaPlayerManager.MEDIA_STATUS_PLAYING:
                bufferProgress.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                // The play icon's drawable must be an AnimationDrawable; it is started only when
                // not running, so repeated redraws don't restart it.
                AnimationDrawable ad = (AnimationDrawable) playButton.getDrawable();
                if (!ad.isRunning()) {
                    ad.start();
                }
                break;

            default:
                break;
            }
        }

    }

    /**
     * Example: with mCurItem at -1, tapping row 3 expands it, sets PREPARING and sends the query.
     * Tapping row 3 again while playing calls stopPlay(true) and sends nothing. Tapping row 5 then
     * calls stopPlay(false), collapses row 3, expands row 5 and sends its query.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            // The cursor must sit on the tapped row before INDEX_MUSIC_ID is read below.
            mCursor.moveToPosition(holder.mPosition);
            boolean bStart = true;
            MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mContext);
            if (mCurItem != holder.mPosition) {
                if (mediaMgr.mediaPlayerStarted()) {
                    mediaMgr.stopPlay(false);
                }

                if (mCurItem > -1) {
                    mItemStatus[mCurItem] = false;
                }
                mCurItem = holder.mPosition;
                mItemStatus[mCurItem] = true;
                mCurItemView = v;
                // Registered before the status change so redraws follow this adapter's expanded
                // row.
                mediaMgr.registerMediaStatusListener(UnicomPrelistenAdapter.this);
                // Sets the shared status to PREPARING before the query is sent, which
                // showItemExtra draws as a spinner.
                mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_PREPARING);
            } else {
                if (mediaMgr.mediaPlayerStarted()) {
                    bStart = false;
                    mediaMgr.stopPlay(true);
                } else {
                    mediaMgr.registerMediaStatusListener(UnicomPrelistenAdapter.this);
                    mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_PREPARING);
                }

            }
            // Playback is not started here; only the validate-and-price query is sent, with the
            // music id saved for the statistics event.
            if (bStart) {
                mMusicId = mCursor.getString(INDEX_MUSIC_ID);
                mContext.mAsyncHandler.queryRingtoneValidateAndPrice(BaseActivity.TOKEN_UNICOM_QUERY_VALID_AND_PRICE, mContext.mServerUrl, mMusicId);
            }
        }
    };

    private View.OnClickListener mCrbtBttnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a network only a toast appears; the cursor, position and playback are left
            // untouched.
            if (!NetworkUtils.isNetworkAvailable(mContext)) {
                Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
            } else {
                int position = (Integer) v.getTag();
                mCursor.moveToPosition(position);
                mCurrentPosition = position;
                mCursor.getString(INDEX_MUSIC_ID);
                MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mContext);
                // Any preview is stopped before ordering, even when the click is then ignored as a
                // fast double click.
                if (mediaMgr.mediaPlayerStarted()) {
                    mediaMgr.stopPlay(true);
                }
                if (!ClickUtils.isFastDoubleClick()) {
                    // The dialog is built on each accepted click but shown only in the open-check
                    // branch.
                    mDialog = new AmigoProgressDialog(mContext);
                    mDialog.setCancelable(false);
                    mDialog.setCanceledOnTouchOutside(false);
                    mDialog.setMessage(mContext.getString(R.string.unicom_auto_login_load));
                    mAutoNumber = SharedPreferenceUtils.getAutoNumber(mContext);
                    boolean needLogin = SharedPreferenceUtils.isNeedLogin(mContext);
                    // An empty stored number or a need-login flag sends the user to
                    // UnicomLoginActivity, passing this row's id, song and singer.
                    if (mAutoNumber.isEmpty() || needLogin) {
                        Intent intent = new Intent(mContext, UnicomLoginActivity.class);
                        intent.putExtra("go2OrderList", false);
                        intent.putExtra("ringId", mCursor.getString(INDEX_MUSIC_ID));
                        intent.putExtra("songName", mCursor.getString(INDEX_SONG_NAME));
                        intent.putExtra("singerName", mCursor.getString(INDEX_SINGER_NAME));
                        mContext.startActivity(intent);
                    } else {
                        mDialog.show();
                        // The dialog is shown first and cannot be cancelled, so the user waits
                        // while the open status is checked with the stored number.
                        mContext.mAsyncHandler.startUnicomCheck(BaseActivity.TOKEN_UNICOM_CHECK_OPEN, mContext.mServerUrl, mAutoNumber);
                    }
                }
            }
        }
    };

    /**
     * Caches each row's view lookups so recycled views skip findViewById.
     */
    static class ViewHolder {
        TextView mSongName;
        TextView mSingerName;
        ImageButton mSettingButton;
        int mPosition;
    }

    @Override
    public void onMediaPreparing() {
        notifyDataSetChanged();
    }

    /**
     * Beyond the redraw, logs a play-start event carrying mMusicId and a fixed source value of 20.
     */
    @Override
    public void onMediaStart() {
        notifyDataSetChanged();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("songid", mMusicId);
        map.put("source", 20);
        YoujuStatisticsUtils.onEvent(mContext, "CrbtPlayStart2", null, map);
    }

    @Override
    public void onMediaStop() {
        notifyDataSetChanged();
    }

    /**
     * A pause causes no redraw, so the expanded row keeps its last drawn state.
     */
    @Override
    public void onMediaPause() {

    }

    @Override
    public void onMediaCompletion() {
        notifyDataSetChanged();
    }

    /**
     * An interruption collapses the expanded row and resets mCurItem, so the next tap on that row
     * is treated as a new selection.
     */
    @Override
    public void onMediaInterrupted() {
        if (mCurItem > -1) {
            mItemStatus[mCurItem] = false;
            mCurItem = -1;
        }
        notifyDataSetChanged();
    }

    /**
     * Progress updates are ignored; the row shows no progress.
     */
    @Override
    public void onMediaProgress(int percent) {
    }

    /**
     * The buffering callbacks only redraw, so showItemExtra shows whatever status the manager
     * reports at that time.
     */
    @Override
    public void onBufferingStart() {
        notifyDataSetChanged();
    }

    @Override
    public void onBufferingEnd() {
        notifyDataSetChanged();
    }

}
