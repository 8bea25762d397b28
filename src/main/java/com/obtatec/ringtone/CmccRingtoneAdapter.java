/*
 * Backs a list of CMCC ring items: it pages them in through the activity's async handler and
 * drives in-row prelisten playback through the shared MediaPlayerManager. loadNextSegment picks a
 * request by tag id, and the activity's handler later passes each page to append, which grows the
 * list and advances the page index. Tapping a row asks the handler for a prelisten stream. When
 * the result comes back, the handler sets mPrelistenResponse and starts the player, whose status
 * callbacks return through the MediaStatusListener methods and refresh the rows. mCurItem and
 * mItemStatus mark the one row that shows media controls, and getView reads the player status to
 * show a spinner or an animation. initialise must run after construction, because the constructor
 * loads nothing.
 */
package com.obtatec.ringtone;

import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.cmcc.CmccCrbtResponse;
import com.obtatec.ringtone.cmcc.RingJSONResponse;
import com.obtatec.ringtone.cmcc.TelephonyUtils;
import com.obtatec.ringtone.common.CrbtOp;
import com.obtatec.ringtone.database.DatabaseHelper;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.media.MediaStatusListener;
import com.obtatec.ringtone.utils.ClickUtils;
import com.obtatec.ringtone.utils.NetworkUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmccRingtoneAdapter extends AutoRefreshAdapter implements MediaStatusListener {
    private static final String TAG = "CmccRingtoneAdapter";
    /**
     * Raw list of RingJSONResponse objects that only append grows; row positions index both this
     * list and mItemStatus.
     */
    private List mRingInfoList;
    public BaseActivity mActivity;
    private LayoutInflater mInflater;
    private boolean mHasMore = true;
    private boolean mIsLoading = false;
    private AutoRefreshListView mListView;
    /**
     * Index of the row whose media controls are shown, or -1 when no row is marked.
     */
    private int mCurItem = -1;
    /**
     * One flag per list entry; append reallocates it to the list size and restores only the flag
     * at mCurItem, so at most that one row stays marked.
     */
    private boolean[] mItemStatus;
    /**
     * Starts at page 1; append advances it only when a page brings rows, so an empty page asks for
     * the same page again.
     */
    private int mCurPageIndex = 1;
    private int mTagId;
    private CrbtOp mCrbtOp;
    public String newRequestId = "";
    /**
     * Set when the user stops the playing row; the search handler reads it to drop a prelisten
     * result that arrives after the stop.
     */
    public boolean isAlreadyStop = false;
    protected int mSubChartId;
    protected View mCurItemView;
    protected CmccCrbtResponse.CrbtPrelistenResponse mPrelistenResponse;

    /**
     * Does nothing but show a toast when there is no single CMCC IMSI. A tap on a different row
     * stops the player, moves the mark and requests that row's stream; a tap on the marked row
     * stops playback if it is playing, or retries the request if it is not.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String prelistenImsi = TelephonyUtils.getSingleCmccImsi(mActivity);
            if(prelistenImsi==null){
                Toast.makeText(mActivity, R.string.toast_prelisten_no_cmcc_sim, Toast.LENGTH_SHORT).show();
                return;
            }
            boolean prelisten = true;
            ViewHolder holder = (ViewHolder) v.getTag();
            MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mActivity);
            if (mCurItem != holder.mPosition) {
                // Drops the previous row's stream response so that onMediaStart cannot record it
                // against the newly tapped row.
                if (mPrelistenResponse != null) {
                    mPrelistenResponse = null;
                }
                if (mediaMgr.isInitialised()) {
                    mediaMgr.stopPlay(false);
                }
                // The old flag is cleared before the network check, so with no network no row
                // stays marked and the refresh hides every control.
                if (mCurItem > -1) {
                    mItemStatus[mCurItem] = false;
                }
                if (!NetworkUtils.isNetworkAvailable(mActivity)) {
                    mCurItem = -1;
                    notifyDataSetChanged();
                    Toast.makeText(mActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
                    return;
                }
                mCurItem = holder.mPosition;
                // The row is marked before the request goes out, so the next getView shows the
                // preparing spinner for it.
                mItemStatus[mCurItem] = true;
                mCurItemView = v;
                // Registering makes the player's status callbacks refresh this adapter rather than
                // another listener.
                mediaMgr.registerMediaStatusListener(CmccRingtoneAdapter.this);

                // preparing
                mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_PREPARING);
            } else {
                // A tap on the playing row stops it and sets isAlreadyStop, so a response still
                // pending for that row is not played.
                if (mediaMgr.mediaPlayerStarted()) {
                    Log.i(TAG, "mediaPlayerStarted");
                    prelisten = false;
                    mediaMgr.stopPlay(true);
                    isAlreadyStop = true;
                } else {
                    // A tap on the marked row that is not playing retries the request without
                    // moving the mark.
                    if (!NetworkUtils.isNetworkAvailable(mActivity)) {
                        Toast.makeText(mActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Log.i(TAG, "no mediaPlayerStarted");
                    mediaMgr.registerMediaStatusListener(CmccRingtoneAdapter.this);
                    mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_PREPARING);
                }
            }

            // Only the two request paths get here; the token routes the reply to the handler's
            // onPrelistenComplete, and clearing isAlreadyStop lets that reply play.
            if (prelisten) {
                isAlreadyStop = false;
                newRequestId = holder.mMusicItem.mRingId;
                mActivity.mAsyncHandler.startPrelisten(BaseActivity.TOKEN_CMCC_RING_PRELISTEN, mActivity.mCmccServerUrl, prelistenImsi, holder.mMusicItem.mRingId);
            }
        }
    };

    /**
     * Orders the ring for the tapped button's row; the row position comes from the tag set in
     * getView.
     */
    private View.OnClickListener mCrbtBttnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ClickUtils.isFastDoubleClick()) {
                return;
            }
            int pos = (Integer) view.getTag();
            RingJSONResponse ringInfo = (RingJSONResponse) getItem(pos);
            String from;
            // Tag id 1 marks chart lists, which report the sub-chart instead: mSubChartId 7 gives
            // "source_sub:7", while tag id 5 gives "source:5".
            if (mTagId == 1) {
                from = "source_sub:" + mSubChartId;
            } else {
                from = "source:" + mTagId;
            }
            mCrbtOp.startOrderCrbt(ringInfo, from);
        }
    };

    public CmccRingtoneAdapter(BaseActivity activity, AutoRefreshListView listView, int tagId) {
        mActivity = activity;
        mListView = listView;
        mInflater = LayoutInflater.from(mActivity);
        mRingInfoList = new ArrayList();
        mTagId = tagId;
        mCrbtOp = new CrbtOp(activity);
    }

    public int getTagId() {
        return mTagId;
    }

    @Override
    public int getCount() {
        return mRingInfoList.size();
    }

    @Override
    public Object getItem(int index) {
        return mRingInfoList.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.unicom_ring_list_item, null);
            holder.mSettingButton = (ImageButton) convertView.findViewById(R.id.op_bttn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mPosition = position;
        holder.mMusicItem = (RingJSONResponse) mRingInfoList.get(position);
        initItemShow(convertView, position, holder.mMusicItem);
        convertView.setOnClickListener(mItemClickListener);
        // The order button carries its row position, which mCrbtBttnClickListener reads back.
        holder.mSettingButton.setTag(position);
        holder.mSettingButton.setOnClickListener(mCrbtBttnClickListener);
        // getCount is 0 until the first append allocates mItemStatus, so this index always has an
        // array behind it.
        showItemExtra(convertView, mItemStatus[position]);
        return convertView;
    }

    /**
     * A null or empty ring name or singer falls back to the same placeholder string.
     */
    private void initItemShow(View convertView, int position, RingJSONResponse item) {
        TextView songName = (TextView) convertView.findViewById(R.id.song_name);
        TextView singerName = (TextView) convertView.findViewById(R.id.singer_name);

        if ((item.mRingName != null) && (!"".equals(item.mRingName))) {
            songName.setText(item.mRingName);
        } else {
            songName.setText(R.string.unicom_friend_provide);
        }

        if ((item.mSingerName != null) && (!"".equals(item.mSingerName))) {
            singerName.setText(item.mSingerName);
        } else {
            singerName.setText(R.string.unicom_friend_provide);
        }
    }

    /**
     * Hides the control layout for unmarked rows. For the marked row it shows a spinner while
     * preparing, an animated play icon while playing, and neither while idle.
     */
    private void showItemExtra(View convertView, boolean show) {
        if (convertView != null) {
            View controlLayout = convertView.findViewById(R.id.media_control_layout);
            if (!show) {
                controlLayout.setVisibility(View.GONE);
            } else {
                controlLayout.setVisibility(View.VISIBLE);
                ProgressBar bufferProgress = (ProgressBar) convertView.findViewById(R.id.init_progress);
                ImageView playControl = (ImageView) convertView.findViewById(R.id.play_bttn);
                MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mActivity);
                int state = mediaMgr.getMediaStatus();
                // 0: idle, 1: preparing, 2: playing
                switch (state) {
                    case MediaPlayerManager.MEDIA_STATUS_IDLE:
                        bufferProgress.setVisibility(View.GONE);
                        playControl.setVisibility(View.GONE);
                        break;
                    case MediaPlayerManager.MEDIA_STATUS_PREPARING:
                        bufferProgress.setVisibility(View.VISIBLE);
                        playControl.setVisibility(View.GONE);
                        break;
                    // The play icon's drawable is cast to AnimationDrawable, and the animation is
                    // started only if it is not already running, so repeated refreshes do not
                    // restart it.
                    case MediaPlayerManager.MEDIA_STATUS_PLAYING:
                        bufferProgress.setVisibility(View.GONE);
                        playControl.setVisibility(View.VISIBLE);
                        AnimationDrawable ad = (AnimationDrawable) playControl.getDrawable();
                        if (!ad.isRunning()) {
                            ad.start();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Does nothing when no row is marked; otherwise it clears the flag and refreshes so the
     * controls disappear.
     */
    public void resetCurItem() {
        if (mCurItem > -1) {
            mItemStatus[mCurItem] = false;
            mCurItem = -1;
            notifyDataSetChanged();
        }
    }

    public void setHasMore(boolean hasMore) {
        mHasMore = hasMore;
    }

    @Override
    public boolean isLoadingMore() {
        return mIsLoading;
    }

    /**
     * Binds the adapter to the list view first. It loads the first page only when the list is
     * empty, so calling it again does not duplicate rows; with no network the footer is set to its
     * non-loading state.
     */
    public void initialise() {
        mListView.setAdapter(this);
        // start to load data
        NetworkUtils.isNetworkAvailable(mActivity);
        if (NetworkUtils.isNetworkAvailable(mActivity)) {
            if (mRingInfoList.size() <= 0) {
                loadNextSegment();
            }
        } else {
            mListView.updateFootViewState(false);
        }
    }

    @Override
    public boolean autoLoadEnabled() {
        return true;
    }

    @Override
    public boolean moreContentToLoad() {
        return mHasMore;
    }

    /**
     * mIsLoading stays true until append, or the no-SIM branch, clears it; the request type
     * follows the tag id.
     */
    @Override
    public void loadNextSegment() {
        mIsLoading = true;
        mListView.updateFootViewState(true);

        if (mTagId == BaseActivity.TAG_ID_CMCC_SEARCH) {
           String imsi=TelephonyUtils.getSingleCmccImsi(mActivity);
           // With no CMCC SIM, no search request is sent and the footer offers a reload.
           if(imsi==null){
               Toast.makeText(mActivity, R.string.toast_prelisten_no_cmcc_sim, Toast.LENGTH_SHORT).show();
               mIsLoading = false;
               mListView.updateFootViewState(false);
           }else{
               mActivity.mAsyncHandler.startCmccSearch(BaseActivity.TOKEN_START_CMCC_SEARCH, mActivity.mCmccServerUrl, mActivity.mCurWord, mCurPageIndex,imsi);
           }
        } else if (mTagId == BaseActivity.TAG_ID_CMCC_SPREAD) {
            // The spread list comes in one request, so paging is switched off before it is sent.
            mHasMore = false;
            mActivity.mAsyncHandler.getSpreadList(BaseActivity.TOKEN_CMCC_GET_SPREAD_LIST, mActivity.mServerUrl, mActivity.mBannerId, "560*320");
        } else if (mTagId == 1) {
            mActivity.mAsyncHandler.startListByChart(BaseActivity.TOKEN_CMCC_LIST_BY_CHART, mActivity.mServerUrl, String.valueOf(mSubChartId), mCurPageIndex);
        } else {
            mActivity.mAsyncHandler.startListByTag(BaseActivity.TOKEN_CMCC_LIST_BY_TAG, mActivity.mServerUrl, mCurPageIndex, String.valueOf(mTagId));
        }
    }

    /**
     * A null page means the request failed, and the footer is set to its non-loading state.
     */
    @Override
    public void append(List data) {
        mIsLoading = false;
        if (data != null) {
            if (data.size() > 0) {
                mCurPageIndex++;
            }
            // Pages are taken as 20 rows. A page of 13 rows ends paging, a page of 20 allows
            // another load, and an empty page both ends paging and leaves the page index
            // unchanged.
            if (data.size() < 20) {
                mHasMore = false;
            }
            mListView.updateFootViewState(true);
            mRingInfoList.addAll(data);
            notifyDataSetChanged();
            if (mRingInfoList.size() > 0) {
                // The flags are rebuilt to the new size, which drops every flag except the
                // restored one at mCurItem.
                mItemStatus = new boolean[mRingInfoList.size()];
                if (mCurItem > -1) {
                    mItemStatus[mCurItem] = true;
                }
            }
        } else {
            mListView.updateFootViewState(false);
        }
    }

    @Override
    public void onMediaStart() {
        if (mCurItem > -1) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("songid", ((RingJSONResponse) mRingInfoList.get(mCurItem)).mRingId);
            Log.d(TAG, "mTagId=" + mTagId);
            if (mTagId == 1) {
                data.put("source_sub", mSubChartId);
            } else {
                data.put("source", mTagId);
            }
            YoujuStatisticsUtils.onEvent(mActivity, "CrbtPlayStart", null, data);
        }
        notifyDataSetChanged();
        // Taken here, on the thread where taps change them, so the record is of the row that started.
        final int curItem = mCurItem;
        final CmccCrbtResponse.CrbtPrelistenResponse prelistenResponse = mPrelistenResponse;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The record is written only when a row view and a stream response both exist; a
                // tap on another row clears the response, so nothing is written then.
                if ((mCurItemView != null) && (prelistenResponse != null)) {
                    if (curItem >= 0) {
                        RingJSONResponse item = (RingJSONResponse) mRingInfoList.get(curItem);
                        DatabaseHelper.PrelistenInfo info = new DatabaseHelper.PrelistenInfo();
                        info.mMusicId = item.mRingId;
                        info.mSongName = item.mRingName;
                        info.mSingerName = item.mSingerName;
                        info.mUrl = prelistenResponse.getStreamUrl();
                        info.mValidate = prelistenResponse.getInvalidDate();
                        info.mNumber = prelistenResponse.getMobileNum();
                        info.mPrice = prelistenResponse.getPrice();
                        info.mRemark = "cmcc";
                        info.mSize = "";
                        DatabaseHelper.insertRingTone(mActivity, info);
                    }
                } else {
                    Log.i(TAG, "mCurItemView  " + (mCurItemView == null) + "");
                    Log.i(TAG, "mPrelistenResponse  " + (mPrelistenResponse == null) + "");
                }
            }
        }).start();
    }

    @Override
    public void onMediaStop() {
        // The classification activity resets its play status. The row keeps its mark, and the
        // refresh shows whatever status the player now reports.
        if (mActivity instanceof CmccClassificationActivity) {
            CmccClassificationActivity ac = (CmccClassificationActivity) mActivity;
            ac.resetPlayStatus();
        }
        notifyDataSetChanged();
    }

    @Override
    public void onMediaPause() {
    }

    @Override
    public void onMediaCompletion() {
        if (mActivity instanceof CmccClassificationActivity) {
            CmccClassificationActivity ac = (CmccClassificationActivity) mActivity;
            ac.resetPlayStatus();
        }
        notifyDataSetChanged();
    }

    @Override
    public void onMediaInterrupted() {
        // Unlike stop and completion, an interruption also unmarks the row through resetCurItem.
        if (mActivity instanceof CmccClassificationActivity) {
            CmccClassificationActivity ac = (CmccClassificationActivity) mActivity;
            ac.resetPlayStatus();
        }
        resetCurItem();
    }

    @Override
    public void onMediaProgress(int progress) {
    }

    @Override
    public void onMediaPreparing() {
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

    /**
     * The order button is looked up once per inflated view; the position and the item are rebound
     * on every getView call.
     */
    public class ViewHolder {
        int mPosition;
        RingJSONResponse mMusicItem;
        ImageButton mSettingButton;
    }
}
