/*
 * Backs a list of rings read from a cursor (id, music id, singer, song name) and lets the user
 * preview one ring at a time by expanding its row. A row tap collapses the previously expanded
 * row, flags the new one in mItemStatus and registers this adapter with the shared
 * MediaPlayerManager. It then fetches a stream address on a worker thread, and mHandler plays that
 * address only if the row is still the current one. Media callbacks redraw the list, and
 * showItemExtra reads the manager's status to choose between a buffering spinner, a playing
 * animation or neither. The order button copies the row's fields into a RingJSONResponse and
 * starts an order, and destroy closes the cursor.
 */
package com.obtatec.ringtone;

import amigoui.app.AmigoActivity;
import amigoui.widget.AmigoListView;

import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.cmcc.CmccCrbtResponse;
import com.obtatec.ringtone.cmcc.RequestService;
import com.obtatec.ringtone.cmcc.RingJSONResponse;
import com.obtatec.ringtone.cmcc.TelephonyUtils;
import com.obtatec.ringtone.common.CrbtOp;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.media.MediaStatusListener;
import com.obtatec.ringtone.utils.ClickUtils;
import com.obtatec.ringtone.utils.NetworkUtils;
import com.obtatec.ringtone.utils.RingToneUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.HashMap;
import java.util.Map;

public class CmccPrelistenAdapter extends BaseAdapter implements MediaStatusListener{
    
    /**
     * The cursor passed in must have these columns in this order, because the index constants
     * below read them by position.
     */
    public static final String[] RINGS_PROJECTION = {
        "_id",              //0
        "music_id",         //1
        "singer_name",      //2
        "song_name"         //3
    };
    
    private static final int ID         = 0;
    private static final int MUSIC_ID          = 1;
    private static final int SINGER_NAME       = 2;
    private static final int SONG_NAME   = 3;
    
    private static final String TAG = "PrelistenAdapter";

    /**
     * Message code for the stream-address reply that the worker thread posts to mHandler.
     */
    private final int MSG_GET_PRELISTEN_ADDRESS = 200;

    protected View mCurItemView;

    /**
     * Position of the expanded row, or -1 when there is none; the click listener sets at most this
     * one entry of mItemStatus to true.
     */
    private int mCurItem = -1;
    
    private AmigoActivity mActivity;

    private LayoutInflater mInflater;

    private AmigoListView mListView;

    private Cursor mCursor;

    /**
     * One flag per cursor row, true while that row shows its media controls. It is sized once from
     * the cursor count and stays null when the cursor is null or empty.
     */
    private boolean[] mItemStatus;

    private String mPreListenImsi;

    private CrbtOp mCrbtOp;
    
    /**
     * The adapter keeps the cursor and closes it in destroy.
     */
    public CmccPrelistenAdapter(AmigoActivity activity, AmigoListView ownerList, Cursor cursor) {
        super();
        mActivity = activity;
        mListView = ownerList;
        mInflater = LayoutInflater.from(mActivity);
        mCursor = cursor;
        if (mCursor != null && mCursor.getCount() > 0) {
            mItemStatus = new boolean[mCursor.getCount()];
        }
        mCrbtOp = new CrbtOp(activity);
    }

    /**
     * Collapses the expanded row and redraws. It does not stop playback, and does nothing when no
     * row is expanded.
     */
    public void resetCurItem() {
        if (mItemStatus != null && mCurItem > -1 && mItemStatus[mCurItem]) {
            mItemStatus[mCurItem] = false;
            mCurItem = -1;
            notifyDataSetChanged();
        }
    }
    
    /**
     * Three cases. Tapping a new row stops any playback, collapses the old row, expands the new
     * one and requests its address. Tapping the current row while it plays only stops it. Tapping
     * the current row while it is stopped requests again. Example: row 2 plays and row 5 is
     * tapped, so playback stops, row 2 collapses, row 5 expands and row 5's address is fetched.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mPreListenImsi = TelephonyUtils.getSingleCmccImsi(mActivity);
            if (mPreListenImsi == null) {
                Toast.makeText(mActivity, R.string.toast_no_sim_card, Toast.LENGTH_SHORT).show();
            } else {
                // Stays true unless this tap only stops the current playback.
                boolean prelisten = true;
                ViewHolder holder = (ViewHolder) v.getTag();
                Log.d(TAG,
                        "convertView clicked, current item index = " + mCurItem
                                + ", clicked item index = " + holder.position);
                MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mActivity.getApplicationContext());
                if (mCurItem != holder.position) {
                    if (mediaMgr.mediaPlayerStarted()) {
                        mediaMgr.stopPlay(false);
                    }
                    if (mCurItem > -1) {
                        mItemStatus[mCurItem] = false;
                    }
    
                    // The old row is already collapsed at this point. Without a network no row is
                    // current any more, the new row is not expanded and no request is made.
                    if (!NetworkUtils.isNetworkAvailable(mActivity)) {
                        mCurItem = -1;
                        notifyDataSetChanged();
                        Toast.makeText(mActivity, R.string.no_network, Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    mCurItem = holder.position;
                    mItemStatus[mCurItem] = true;
    
                    mCurItemView = v;
                    
                    // The status is set to PREPARING before the address arrives, so the redraw
                    // shows the spinner on the new row.
                    mediaMgr.registerMediaStatusListener(CmccPrelistenAdapter.this);
                    mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_PREPARING);
                } else {
                    if (mediaMgr.mediaPlayerStarted()) {
                        prelisten = false;
                        mediaMgr.stopPlay(true);
                    } else {
                        if (!NetworkUtils.isNetworkAvailable(mActivity)) {
                            Toast.makeText(mActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mediaMgr.registerMediaStatusListener(CmccPrelistenAdapter.this);
                        mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_PREPARING);
                    }
                }
                if (prelisten) {
                    // The cursor is shared with getView, so it is moved to the clicked row before
                    // the music id is read. The position is kept for the play-start event.
                    mCursor.moveToPosition(holder.position);
                    mPrelistenPosition=holder.position;
                    String musicId = mCursor.getString(MUSIC_ID);
                    startGetPrelistenAddress(holder.position, musicId);
                }
            }
        }
    };

    /**
     * Row whose music id is reported when playback starts.
     */
    int mPrelistenPosition=0;
    
    /**
     * The button's tag is the row position stored by getView. Quick repeated clicks are ignored,
     * and the order carries the source tag "source:10".
     */
    private View.OnClickListener mOrderClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (!ClickUtils.isFastDoubleClick()) {
                RingJSONResponse info = new RingJSONResponse();  
                mCursor.moveToPosition((Integer)v.getTag());
                info.mRingId = mCursor.getString(MUSIC_ID);
                info.mRingName = mCursor.getString(SONG_NAME);
                info.mSingerName = mCursor.getString(SINGER_NAME);
                mCrbtOp.startOrderCrbt(info, "source:10");
            }
        }
    };
    
    /**
     * Recycled views are rebound on every call: the listeners, the holder position and the button
     * tag change with the row the view now shows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.unicom_ring_list_item, null);
            holder = new ViewHolder();
            holder.mSongName = (TextView) convertView.findViewById(R.id.song_name);
            holder.mSingerName = (TextView) convertView.findViewById(R.id.singer_name);
            holder.mSetButton = (ImageButton) convertView.findViewById(R.id.op_bttn);
            holder.mBuffer = (ProgressBar) convertView.findViewById(R.id.init_progress);
            holder.mStatusView = (ImageView) convertView.findViewById(R.id.play_bttn);
            convertView.setTag(holder);
        } else { 
            holder = (ViewHolder) convertView.getTag();
        }
        holder.position = position;
        
        convertView.setOnClickListener(mItemClickListener);
        holder.mSetButton.setTag(Integer.valueOf(position));
        holder.mSetButton.setOnClickListener(mOrderClickListener);
        
        mCursor.moveToPosition(position);
        holder.mSongName.setText(mCursor.getString(SONG_NAME));
        holder.mSingerName.setText(mCursor.getString(SINGER_NAME));
        
        // Indexing is safe because getView only runs for positions below getCount, and a non-zero
        // count means mItemStatus was allocated.
        showItemExtra(convertView, mItemStatus[position]);
        
        return convertView;
    }

    /**
     * A hidden row only loses its control layout. For a shown row, any status other than the three
     * handled leaves the spinner and icon as the recycled view had them.
     */
    private void showItemExtra(View itemView, boolean show) {
        View controlLayout = itemView.findViewById(R.id.media_control_layout);
        if (!show) {
            controlLayout.setVisibility(View.GONE);
        } else {
            controlLayout.setVisibility(View.VISIBLE);
            ViewHolder holder = (ViewHolder) itemView.getTag();
            holder.mSetButton.setVisibility(View.VISIBLE);
            MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mActivity);
            int state = mediaMgr.getMediaStatus();
            switch (state) {
                case MediaPlayerManager.MEDIA_STATUS_PREPARING:
                    holder.mBuffer.setVisibility(View.VISIBLE);
                    holder.mStatusView.setVisibility(View.GONE);
                    break;
                case MediaPlayerManager.MEDIA_STATUS_PLAYING:
                    holder.mBuffer.setVisibility(View.GONE);
                    holder.mStatusView.setVisibility(View.VISIBLE);
                    // The play icon's drawable must be an AnimationDrawable for this cast. It is
                    // started only when idle, so redraws do not restart it.
                    AnimationDrawable ad = (AnimationDrawable) holder.mStatusView.getDrawable();
                    if(!ad.isRunning()){
                        ad.start();
                    }
                    break;
                case MediaPlayerManager.MEDIA_STATUS_IDLE:
                    holder.mBuffer.setVisibility(View.GONE);
                    holder.mStatusView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    private static class ViewHolder {
        TextView mSongName;
        TextView mSingerName;
        ImageButton mSetButton;
        ProgressBar mBuffer;
        ImageView mStatusView;
        int position;
    }

    /**
     * The token is the row position, and it travels in arg1 so the handler can match the reply to
     * the row. The network call runs off the main thread, and the reply is posted back so that
     * playback and toasts happen on it.
     */
    private void startGetPrelistenAddress(final int token, final String id) {
        new Thread() {
            @Override
            public void run() {
                RequestService requestService = RequestService
                        .getInstance(mActivity.getApplicationContext());
                String imsi = TelephonyUtils.getSingleCmccImsi(mActivity);
                CmccCrbtResponse.CrbtPrelistenResponse response = (CmccCrbtResponse.CrbtPrelistenResponse) requestService.prelistenCrbt(RingToneUtils.getCmccServerUrl(),
                        imsi, id);
                Message msg = mHandler.obtainMessage(MSG_GET_PRELISTEN_ADDRESS);
                msg.arg1 = token;
                msg.obj = response;
                mHandler.sendMessage(msg);
            }
        }.start();
    }
    
    /**
     * Replies for a row that is no longer current are dropped. Example: tap row 3, then row 7
     * before row 3's reply arrives; the reply's token 3 differs from mCurItem 7, so nothing plays.
     * A null response shows a network toast and logs a failure event. Result code "999002" shows a
     * song-not-found toast. Any failure sets the status to IDLE so the spinner disappears.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_PRELISTEN_ADDRESS:
                    int token = msg.arg1;
                    if (token == mCurItem) {
                        CmccCrbtResponse.CrbtPrelistenResponse response = (CmccCrbtResponse.CrbtPrelistenResponse) msg.obj;
                        MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mActivity.getApplicationContext());
                        if (response != null && response.getStreamUrl() != null) {
                            // The shared player is set up lazily, before the first play.
                            if (!mediaMgr.isInitialised()) {
                                mediaMgr.initialise();
                            }
                            mediaMgr.startPlay(response.getStreamUrl());
                        } else {
                            if(response == null){
                                Toast.makeText(mActivity,R.string.network_error_prelisten_fail, Toast.LENGTH_SHORT).show();
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("error", "network error");
                                map.put("source", 10);
                                YoujuStatisticsUtils.onEvent(mActivity, "CrbtPlayFail", null, map);
                            }
                            if(response != null && "999002".equals(response.getResCode())){
                                Toast.makeText(mActivity,R.string.song_not_found, Toast.LENGTH_SHORT).show();
                            }
                            mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    @Override
    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        // The returned object is the shared cursor moved to the row, so the next move by getView
        // or a listener changes what it reads.
        return mCursor != null && mCursor.moveToPosition(position) ? mCursor : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * The redraw switches the current row from the spinner to the animation. It then logs a
     * play-start event with the music id of mPrelistenPosition, and any exception from that is
     * caught and ignored so it cannot disturb playback.
     */
    @Override
    public void onMediaStart() {
        notifyDataSetChanged();
        try {
            Map<String, Object> map = new HashMap<String, Object>();
            mCursor.moveToPosition(mPrelistenPosition);
            String musicId = mCursor.getString(MUSIC_ID);
            map.put("songid", musicId);
            map.put("source", 10);
            YoujuStatisticsUtils.onEvent(mActivity, "CrbtPlayStart", null, map);
        } catch (Exception e) {
            
        }
    }

    @Override
    public void onMediaStop() {
        notifyDataSetChanged();
    }

    @Override
    public void onMediaPause() {
        
    }

    @Override
    public void onMediaCompletion() {
        notifyDataSetChanged();
    }

    /**
     * Unlike stop and completion, an interruption also collapses the expanded row.
     */
    @Override
    public void onMediaInterrupted() {
        if (mCurItem > -1) {
            mItemStatus[mCurItem] = false;
            mCurItem = -1;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onMediaProgress(int msec) {
        
    }
    
    @Override
    public void onBufferingStart() {
        notifyDataSetChanged();
    }

    @Override
    public void onBufferingEnd() {
        notifyDataSetChanged();
    }
    
    @Override
    public void onMediaPreparing() {
        notifyDataSetChanged();
    }

    /**
     * After this, getCount reports 0.
     */
    public void destroy() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }
}
