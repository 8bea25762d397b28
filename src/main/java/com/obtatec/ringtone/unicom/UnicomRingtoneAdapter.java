/*
 * Backs a ringtone list whose pages are requested through the activity's async handler and
 * delivered back through append, and drives preview playback through the shared
 * MediaPlayerManager. Tapping a row selects it in mCurItem and mItemStatus, stops any other
 * preview, puts the player into the preparing state and asks the server for the ring's validity
 * and price. The player then reports back through the MediaStatusListener callbacks, which refresh
 * the rows so showItemExtra can draw the spinner or playing animation on the selected row. Tapping
 * a row's button either opens the login screen or shows a dialog and starts a check of the stored
 * number.
 */
package com.obtatec.ringtone.unicom;

import amigoui.app.AmigoProgressDialog;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.AutoRefreshAdapter;
import com.obtatec.ringtone.AutoRefreshListView;
import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.cmcc.ResponseInfo;
import com.obtatec.ringtone.cmcc.RingJSONResponse;
import com.obtatec.ringtone.database.DatabaseHelper;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.media.MediaStatusListener;
import com.obtatec.ringtone.utils.ClickUtils;
import com.obtatec.ringtone.utils.NetworkUtils;
import com.obtatec.ringtone.utils.RingToneUtils;
import com.obtatec.ringtone.utils.SharedPreferenceUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnicomRingtoneAdapter extends AutoRefreshAdapter implements MediaStatusListener {
    private static final String TAG = "UnicomRingAdapter";
    /**
     * Cleared when a page comes back shorter than NUM_PER_PAGE, or before the single spread-list
     * request; moreContentToLoad reports it to the list view.
     */
    private boolean mHasMore = true;
    /**
     * Set when a page is requested in loadNextSegment and cleared when append receives the result,
     * whether or not it is null.
     */
    private boolean mIsLoading = false;
    public BaseActivity mActivity;
    public AmigoProgressDialog mAutoLoginDialog;
    public String mAutoNumber;
    public RingJSONResponse mCurrentRingInfo; //相互传递用户点击了哪一项
    /**
     * Zero-based search page worked out from the rows already loaded: with 40 rows and
     * NUM_PER_PAGE at 20 the next request is page 2.
     */
    public int mCurSearchPage = 0;
    /**
     * Sent as the chart id when mTagId is 10, and reported as source_sub in the play-start
     * statistic.
     */
    protected int mSubChartId;
    /**
     * Index of the selected row, or -1 when no row is selected; it indexes both mRingInfoList and
     * mItemStatus.
     */
    private int mCurItem = -1;
    /**
     * Ring id of the latest preview request, sent as songid when playback starts.
     */
    public String newRequestId= "";
    /**
     * Set when the user stops a playing preview by tapping its row again, and cleared whenever a
     * new preview request is sent.
     */
    public boolean isAlreadyStop = false;
    protected View mCurItemView; //当前获取播放地址未果的itemview
    /**
     * One flag per row that decides whether its media controls are shown. It stays null until the
     * first append and is rebuilt to the list size on each append.
     */
    private boolean[] mItemStatus;
    private LayoutInflater mInflater;
    private AutoRefreshListView mListView;
    /**
     * Dropped when a different row is tapped; onMediaStart copies its URL, validity and price into
     * the preview record.
     */
    protected ResponseInfo mPrelistenResponse;
    /**
     * Holds RingJSONResponse items, cast back on every read.
     */
    private List mRingInfoList;
    /**
     * Picks the request used by loadNextSegment and the statistics key used in onMediaStart.
     */
    private int mTagId;
	
	/**
	 * Does not attach itself to the list view; initialise does that and triggers the first load.
	 */
	public UnicomRingtoneAdapter(
            BaseActivity baseActivity,AutoRefreshListView listView,int tagId) {
        mActivity = baseActivity;
        mListView = listView;
        mInflater = LayoutInflater.from(mActivity);
        mRingInfoList = new ArrayList<RingJSONResponse>();
        mTagId = tagId;
    }

    @Override
    public int getCount() {
        return mRingInfoList.size();
    }

    @Override
    public Object getItem(int pos) {
        return mRingInfoList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * The ViewHolder is stored as the row's tag so the row click listener can read the position
     * and ring back. The button's tag holds only the position Integer. mItemStatus[position] is
     * read here, so the array has to match the list size, which append ensures.
     */
    @Override
    public View getView(int position, View convertView,
            ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.unicom_ring_list_item, null);
            holder.mSettingButton = ((ImageButton) convertView.findViewById(R.id.op_bttn));
            holder.mSongName = ((TextView) convertView.findViewById(R.id.song_name));
            holder.mSingerName = ((TextView) convertView.findViewById(R.id.singer_name));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mPosition = position;
        holder. mMusicItem  = (RingJSONResponse) mRingInfoList.get(position);
        holder.mSongName.setText( holder.mMusicItem.mRingName);
        // Only an exact empty string gets the fallback text; any other value, including null, is
        // passed to setText as it is.
        if ("".equals(holder.mMusicItem.mSingerName)) {
            holder.mSingerName.setText(R.string.unicom_friend_provide);
        } else {
            holder.mSingerName.setText(holder.mMusicItem.mSingerName);
        }
        holder.mSettingButton.setTag(Integer.valueOf(position));
        holder.mSettingButton.setOnClickListener(mCrbtBttnClickListener);

        convertView.setOnClickListener(mItemClickListener);

        showItemExtra(convertView, mItemStatus[position]);
        return convertView;
    }

    /**
     * The media layout is hidden when the row's flag is false. Otherwise the single shared
     * player's status is mapped onto the spinner and the animation, so the rule only holds for the
     * one flagged row. A status outside the three cases leaves both views as they were.
     */
    private void showItemExtra(View parentView, boolean shouldVisible) {

        if (parentView != null) {
            View mediaLayout = parentView.findViewById(R.id.media_control_layout);
            if (!shouldVisible) {
                mediaLayout.setVisibility(View.GONE);
                return;
            }

            mediaLayout.setVisibility(View.VISIBLE);
            ProgressBar progress = (ProgressBar) parentView.findViewById(R.id.init_progress);
            ImageView playStatus = (ImageView) parentView.findViewById(R.id.play_bttn);
            MediaPlayerManager mpMgr = MediaPlayerManager.getInstance(mActivity);
            int status = mpMgr.getMediaStatus();
            // 0: idle, 1: initialising, 2: playing
            switch (status) {
                case MediaPlayerManager.MEDIA_STATUS_IDLE:
                    progress.setVisibility(View.GONE);
                    playStatus.setVisibility(View.GONE);
                    break;
                case MediaPlayerManager.MEDIA_STATUS_PREPARING:
                    progress.setVisibility(View.VISIBLE);
                    playStatus.setVisibility(View.GONE);
                    break;
                case MediaPlayerManager.MEDIA_STATUS_PLAYING:
                    progress.setVisibility(View.GONE);
                    playStatus.setVisibility(View.VISIBLE);
                    // The play image's drawable must be an AnimationDrawable. It is started only
                    // if it is not already running, so repeated refreshes do not restart it.
                    AnimationDrawable ani = (AnimationDrawable) playStatus.getDrawable();
                    if (!ani.isRunning()) {
                        ani.start();
                    }
                    break;
            }

        }
    }
	
    public class ViewHolder {
        RingJSONResponse mMusicItem;
        int mPosition;
        ImageButton mSettingButton;
        TextView mSingerName;
        TextView mSongName;
    }
    
    private OnClickListener mItemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            boolean shouldPlay = true;
            MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mActivity);

            // A different row was tapped. The old reply is discarded, any playback is stopped and
            // the old row's flag is cleared before the network check, so a tap with no network
            // still ends the previous preview.
            if (mCurItem != holder.mPosition) {
                if (mPrelistenResponse != null) {
                    mPrelistenResponse = null;
                }
                if (mediaMgr.isInitialised()) {
                    mediaMgr.stopPlay(false);
                }
                if (mCurItem > -1) {
                    mItemStatus[mCurItem] = false;
                }
                if (mActivity instanceof UnicomRingtoneActivity) {
                    UnicomRingtoneActivity activity = ((UnicomRingtoneActivity) mActivity);
                    // In classification mode the activity is asked to reset adapter state for this
                    // tag before the new selection is made.
                    if (activity.isClassification()) {
                        activity.resetAdapterState(mTagId);
                    }
                }

                if (!(NetworkUtils.isNetworkAvailable(mActivity))) {
                    Toast.makeText(mActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
                    return;
                }

                mCurItem = holder.mPosition;
                mItemStatus[mCurItem] = true;

                mCurItemView = v;
                // Registering the listener and forcing the preparing state before the request
                // means the next refresh shows the spinner on the new row.
                mediaMgr.registerMediaStatusListener(UnicomRingtoneAdapter.this);
                mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_PREPARING);

            } else if (mediaMgr.mediaPlayerStarted()) {
                Log.i(TAG, "mediaPlayerStarted");
                shouldPlay = false;
                mediaMgr.stopPlay(true);
                isAlreadyStop = true;
            } else {
                if (!NetworkUtils.isNetworkAvailable(mActivity)) {
                    Toast.makeText(mActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.i(TAG, "no mediaPlayerStarted");
                mediaMgr.registerMediaStatusListener(UnicomRingtoneAdapter.this);
                mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_PREPARING);
            }

            if (shouldPlay) {
                isAlreadyStop = false;
                Log.i(TAG,"adapter,mItemClick,queryRingtoneValidateAndPrice");
                // Recorded so that the statistic sent from onMediaStart carries this ring's id.
                newRequestId = holder.mMusicItem.mRingId;
                Log.i(TAG, "newRequestId="+newRequestId);
                mActivity.mAsyncHandler.queryRingtoneValidateAndPrice(BaseActivity.TOKEN_UNICOM_QUERY_VALID_AND_PRICE,
                        mActivity.mServerUrl, holder.mMusicItem.mRingId );
            }
        }
   };
    
    /**
     * ClickUtils filters out rapid repeat taps after the network check. The dialog is built on
     * every accepted tap but shown only on the check path.
     */
    private OnClickListener mCrbtBttnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(NetworkUtils.isNetworkAvailable(mActivity))) {
                Toast.makeText(mActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
                return;
            } else if (!ClickUtils.isFastDoubleClick()) {
                mAutoLoginDialog = new AmigoProgressDialog(mActivity);
                mAutoLoginDialog.setCancelable(false);
                mAutoLoginDialog.setCanceledOnTouchOutside(false);
                mAutoLoginDialog.setMessage(mActivity.getString(R.string.unicom_auto_login_load));
                mAutoNumber = SharedPreferenceUtils.getAutoNumber(mActivity);
                boolean isNeedLogin = SharedPreferenceUtils.isNeedLogin(mActivity);
                int position = ((Integer) v.getTag()).intValue();
                RingJSONResponse ringInfo = (RingJSONResponse) mRingInfoList.get(position);
                // The tapped ring is stored in mCurrentRingInfo before either branch is taken.
                mCurrentRingInfo = ringInfo;
                // Login is required when no number is stored or the preference flag asks for it.
                // The ring's id and names go to the login screen as extras. Otherwise the dialog
                // is shown and an open-state check is started for the stored number.
                if (mAutoNumber.isEmpty() || isNeedLogin) {
                    Intent intent = new Intent(mActivity, UnicomLoginActivity.class);
                    intent.putExtra("go2OrderList", false);
                    intent.putExtra("ringId",ringInfo.mRingId);
                    intent.putExtra("songName", ringInfo.mRingName);
                    intent.putExtra("singerName",ringInfo.mSingerName);
                    mActivity.startActivity(intent);
                } else {
                    mAutoLoginDialog.show();
                    mActivity.mAsyncHandler.startUnicomCheck(BaseActivity.TOKEN_UNICOM_CHECK_OPEN, mActivity.mServerUrl, mAutoNumber);
                }
            }
        }
    };
	
	/**
	 * Clears the selection and redraws the rows, so the media controls of the previously selected
	 * row disappear. It does nothing when no row is selected.
	 */
	public void resetCurItem() {
        if (mCurItem > -1) {
            mItemStatus[mCurItem] = false;
            mCurItem = -1;
            notifyDataSetChanged();
        }
    }
	
	public void setHasMore(boolean more) {
		mHasMore = more;
	}

    @Override
    public boolean isLoadingMore() {
        return mIsLoading;
    }
	
	/**
	 * Attaches this adapter to the list view. The first page is loaded only when the network is up
	 * and the list is still empty. Otherwise the footer is switched to its false state.
	 */
	public void initialise() {
        mListView.setAdapter(this);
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

    @Override
    public void loadNextSegment() {
        mIsLoading = true;
        mListView.updateFootViewState(true);

        String subType = Integer.valueOf(mSubChartId).toString();
        int begin = mRingInfoList.size();
        // -4: search, -3: spread/banner list, 10: chart, otherwise a class id
        if (mTagId == BaseActivity.TAG_ID_UNICOM_SEARCH) {
            mCurSearchPage = begin /RingToneUtils.NUM_PER_PAGE;
            mActivity.mAsyncHandler.startUnicomSearch(BaseActivity.TOKEN_START_UNICOM_SEARCH,
                    mActivity.mServerUrl, mActivity.mCurWord, mCurSearchPage);
        } else if( mTagId == BaseActivity.TAG_ID_UNICOM_SPREAD) {
            // The spread list is fetched in one request, so further loading is disabled before it
            // is sent.
            mHasMore = false;
            mActivity.mAsyncHandler.getSpreadList(BaseActivity.TOKEN_UNICOM_GET_SPREAD_LIST, mActivity.mServerUrl, mActivity.mBannerId, BaseActivity.SPREAD_RESOLUTION);
        } else if (mTagId == 10) {
            Log.i(TAG, "unicomListByChart,id="+subType+",begin="+begin);
            mActivity.mAsyncHandler.unicomListByChart(BaseActivity.TOKEN_UNICOM_LIST_BY_CHART, mActivity.mServerUrl,subType,begin,BaseActivity.CARRIER_UNICOM);
        } else {
            Log.i(TAG, "unicomListByClass,id="+mTagId+",begin="+begin);
            mActivity.mAsyncHandler.unicomListByClass(BaseActivity.TOKEN_UNICOM_LIST_BY_CLASS, mActivity.mServerUrl,""+mTagId, begin, BaseActivity.CARRIER_UNICOM);
        }
    }
    
    @Override
    public void append(List info) {
        mIsLoading = false;

        if (info != null) {
            if (info.size() < RingToneUtils.NUM_PER_PAGE) {
                mHasMore = false;
            }
            mListView.updateFootViewState(true);

            mRingInfoList.addAll(info);
            notifyDataSetChanged();
            if (mRingInfoList.size() > 0) {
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
		notifyDataSetChanged();
        Map<String, Object> valueMap = new HashMap<String, Object>();
        valueMap.put("songid", newRequestId);
        if (mTagId == 10) {
            valueMap.put("source_sub", mSubChartId);
        } else {
            valueMap.put("source", mTagId);
        }
        YoujuStatisticsUtils.onEvent(mActivity, "CrbtPlayStart2", null, valueMap);

        // The preview is recorded in the database off the UI thread. mCurItem and
        // mPrelistenResponse are read here, before a tap on another row can change them, and
        // nothing is stored if the view or reply is null.
        final int curItem = mCurItem;
        final ResponseInfo prelistenResponse = mPrelistenResponse;
        new Thread(new Runnable() {
            @Override
            public void run() {

                // mCurItemView is read from the field at run time, while the index and reply come
                // from the snapshots taken above.
                if (mCurItemView == null || prelistenResponse == null) {
                    Log.i(TAG, "mCurItemView  " + (mCurItemView == null));
                    Log.i(TAG, "mPrelistenResponse  " + (prelistenResponse == null));
                } else {
                    if (curItem >= 0) {
                        RingJSONResponse ringInfo = (RingJSONResponse) mRingInfoList.get(curItem);
                        DatabaseHelper.PrelistenInfo info = new DatabaseHelper.PrelistenInfo();
                        info.mMusicId = ringInfo.mRingId;
                        info.mSongName = ringInfo.mRingName;
                        info.mSingerName = ringInfo.mSingerName;
                        info.mUrl = prelistenResponse.getUrl();
                        info.mValidate = prelistenResponse.getValidate();
                        info.mPrice = prelistenResponse.getPrice();
                        // Rows stored from this adapter are marked with the remark "unicom" and an
                        // empty size.
                        info.mRemark = "unicom";
                        info.mSize = "";
                        DatabaseHelper.insertRingTone(mActivity, info);
                    }
                }
            }
        }).start();
		
	}

	@Override
	public void onMediaStop() {
		// Redraws the rows so the selected row shows the player's new status.
		notifyDataSetChanged();
	}

	@Override
	public void onMediaPause() {
	}

	@Override
	public void onMediaCompletion() {
		notifyDataSetChanged();
	}

	@Override
	public void onMediaInterrupted() {
		if (mCurItem > -1) {
            mItemStatus[mCurItem] = false;
            mCurItem = -1;
        }
		notifyDataSetChanged();
	}
	
	@Override
	public void onMediaPreparing() {
		// Redraws the rows so the selected row shows the spinner while the player prepares.
		notifyDataSetChanged();
	}

	@Override
	public void onMediaProgress(int progress) {

	}
	
    @Override
    public void onBufferingStart() {
        // Redraws the rows when buffering starts so the selected row reflects the player's current
        // status.
        notifyDataSetChanged();
    }

    @Override
    public void onBufferingEnd() {
        notifyDataSetChanged();
    }
}
