/*
 * Lists the user's ordered tones, showing the name, singer and validity of each, and lets a tap on
 * a row play or stop a preview through the shared MediaPlayerManager. mCurItem holds the row being
 * previewed and mItemStatus flags which row shows its media controls; the click listener updates
 * both before it starts playback. The adapter registers itself as the player's status listener.
 * Most of its callbacks call notifyDataSetChanged, so getView redraws the flagged row with the
 * spinner or the playing animation that matches the player's current status.
 */
package com.obtatec.ringtone;

import amigoui.app.AmigoActivity;

import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.cmcc.CmccCrbtResponse;
import com.obtatec.ringtone.cmcc.TelephonyUtils;
import com.obtatec.ringtone.cmcc.ToneInfo;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.media.MediaStatusListener;
import com.obtatec.ringtone.utils.NetworkUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CmccOrderedAdapter extends BaseAdapter implements MediaStatusListener {
    private ArrayList<ToneInfo> toneInfoList;
    private LayoutInflater mInflater;
    private String mPreListenImsi;
    /**
     * Index of the row being previewed, or -1 when there is none; onMediaInterrupted sets it back
     * to -1.
     */
    private int mCurItem = -1;
    protected CmccCrbtResponse.CrbtPrelistenResponse mPrelistenResponse;
    private AmigoActivity mActivity;
    /**
     * One flag per tone, sized from the list at construction; the click listener and
     * onMediaInterrupted keep at most one entry true, the one at mCurItem.
     */
    private boolean[] mItemStatus;
    private static final String TAG = "CmccOrderedAdapter";

    public CmccOrderedAdapter(ArrayList<ToneInfo> toneInfoList, AmigoActivity context) {
        this.toneInfoList = toneInfoList;
        mActivity = context;
        mInflater = LayoutInflater.from(context);
        mItemStatus = new boolean[toneInfoList.size()];
    }

    @Override
    public int getCount() {
        return toneInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return toneInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.cmcc_ordered_list_item, null);
            holder.mSongName = (TextView) convertView.findViewById(R.id.songName);
            holder.mSingerName = (TextView) convertView.findViewById(R.id.singerName);
            holder.mValidDate = (TextView) convertView.findViewById(R.id.validDate);
            // The position is set on every bind, recycled views included, because the shared click
            // listener reads it from the tag to know which tone was tapped.
            holder.mPosition = position;
            convertView.setOnClickListener(mItemClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            holder.mPosition = position;
        }
        holder.mSongName.setText((toneInfoList.get(position).getToneName()));
        holder.mSingerName.setText("-" + (toneInfoList.get(position).getSingerName()));
        String toneValidDay = toneInfoList.get(position).getToneValidDay();
        Log.i(TAG, "toneValidDay=" + toneValidDay);
        holder.mValidDate.setText(mActivity.getString(R.string.valid_date) + toneValidDay);
        // Shows or hides this row's media controls from its flag and the player's current status.
        showItemExtra(convertView, mItemStatus[position]);
        return convertView;
    }

    // Toggles the prelisten playback of the clicked tone.
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean prelisten = true;
            // A preview needs this lookup to return an IMSI; null means nothing plays and only a
            // toast is shown.
            mPreListenImsi = TelephonyUtils.getSingleCmccImsi(mActivity);
            if (mPreListenImsi == null) {
                Toast.makeText(mActivity, R.string.toast_prelisten_no_cmcc_sim,
                        Toast.LENGTH_SHORT).show();
            } else {
                ViewHolder holder = (ViewHolder) view.getTag();
                MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mActivity
                        .getApplicationContext());
                // A tap on a different row stops any playback and moves the flag to that row; a
                // tap on the current row stops playback if it is running and restarts it
                // otherwise.
                if (mCurItem != holder.mPosition) {
                    mPrelistenResponse = null;
                    if (mediaMgr.mediaPlayerStarted()) {
                        mediaMgr.stopPlay(false);
                    }

                    // Returning here leaves mCurItem and the flags unchanged, although the old
                    // playback has already been stopped.
                    if (!(NetworkUtils.isNetworkAvailable(mActivity))) {
                        Toast.makeText(mActivity, R.string.no_network, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    if (mCurItem > -1) {
                        mItemStatus[mCurItem] = false;
                    }
                    mCurItem = holder.mPosition;
                    mItemStatus[mCurItem] = true;
                    mediaMgr.registerMediaStatusListener(CmccOrderedAdapter.this);
                    // The status is set to PREPARING before startPlay so that showItemExtra shows
                    // the spinner while the stream loads.
                    mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_PREPARING);
                } else {
                    if (mediaMgr.mediaPlayerStarted()) {
                        // Clearing prelisten skips the startPlay below, so this tap only stops.
                        prelisten = false;
                        mediaMgr.stopPlay(true);
                    } else {
                        if (!(NetworkUtils.isNetworkAvailable(mActivity))) {
                            Toast.makeText(mActivity, R.string.no_network, Toast.LENGTH_SHORT)
                                    .show();
                            // This no-network path also logs a CrbtPlayFail stats event, which the
                            // new-row path above does not.
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("error", "network error");
                            map.put("source", 11);
                            YoujuStatisticsUtils.onEvent(mActivity, "CrbtPlayFail",
                                    null, map);
                            return;
                        }
                        mediaMgr.registerMediaStatusListener(CmccOrderedAdapter.this);
                        mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_PREPARING);
                    }
                }

                if (prelisten) {
                    // The player is initialised on first use, before the first startPlay.
                    if (!(mediaMgr.isInitialised())) {
                        mediaMgr.initialise();
                    }
                    ToneInfo toneInfo = toneInfoList.get(holder.mPosition);
                    mediaMgr.startPlay(toneInfo.getTonePrelistenAddress());
                }
            }
        }
    };
    public static class ViewHolder {
        TextView mSongName;
        TextView mSingerName;
        TextView mValidDate;
        int mPosition;
    }

    /**
     * Hides the controls on unflagged rows; on the flagged row it shows the spinner or the
     * animated play icon according to the player status. Any other status leaves both views as
     * they were, which on a recycled row is whatever was last drawn.
     */
    private void showItemExtra(View itemView, boolean isShowPlay) {
        if (itemView != null) {
            View controlLayout = itemView.findViewById(R.id.media_control_layout);
            if (!isShowPlay) {
                controlLayout.setVisibility(View.GONE);
            } else {
                controlLayout.setVisibility(View.VISIBLE);
                ProgressBar bufferProgress = (ProgressBar) itemView
                        .findViewById(R.id.init_progress);
                ImageView playControl = (ImageView) itemView.findViewById(R.id.play_bttn);
                MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mActivity);
                int state = mediaMgr.getMediaStatus();
                switch (state) {
                case MediaPlayerManager.MEDIA_STATUS_IDLE:
                    bufferProgress.setVisibility(View.GONE);
                    playControl.setVisibility(View.GONE);
                    break;
                case MediaPlayerManager.MEDIA_STATUS_PREPARING:
                    bufferProgress.setVisibility(View.VISIBLE);
                    playControl.setVisibility(View.GONE);
                    break;
                case MediaPlayerManager.MEDIA_STATUS_PLAYING:
                    bufferProgress.setVisibility(View.GONE);
                    playControl.setVisibility(View.VISIBLE);
                    // The animation is started only if it is not already running, because getView
                    // runs again on every notifyDataSetChanged.
                    AnimationDrawable ad = (AnimationDrawable) playControl.getDrawable();
                    if (!(ad.isRunning())) {
                        ad.start();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onMediaStart() {
        Log.d(TAG, "onMediaStart called");
        notifyDataSetChanged();
        Map<String, Object> map = new HashMap<String, Object>();
        // Reports the tone at mCurItem, the row whose tap started this playback, with the same
        // source value as the failure event in the click listener.
        String toneId = toneInfoList.get(mCurItem).toneId;
        map.put("songid", toneId);
        map.put("source", 11);
        YoujuStatisticsUtils.onEvent(mActivity, "CrbtPlayStart", null, map);
    }

    @Override
    public void onMediaStop() {
        Log.d(TAG, "onMediaStop called");
        notifyDataSetChanged();
    }

    @Override
    public void onMediaPause() {
    }

    @Override
    public void onMediaCompletion() {
        Log.d(TAG, "onMediaCompletion called");
        notifyDataSetChanged();
    }

    @Override
    public void onMediaInterrupted() {
        Log.d(TAG, "onMediaInterrupted called");
        // Clears the selection so that after the redraw no row keeps its media controls.
        if (mCurItem > -1) {
            mItemStatus[mCurItem] = false;
            mCurItem = -1;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onMediaProgress(int progress) {
        Log.d(TAG, "onMediaProgress called");
    }

    @Override
    public void onMediaPreparing() {
        Log.d(TAG, "onMediaPreparing called");
        notifyDataSetChanged();
    }

    @Override
    public void onBufferingStart() {
        notifyDataSetChanged();
    }

    @Override
    public void onBufferingEnd() {
        notifyDataSetChanged();
    }
}
