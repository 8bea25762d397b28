/*
 * Backs a paged list of the user's ordered ringtones. loadNextSegment asks the activity's async
 * handler for the next page, and append adds the results, rebuilds the per-row flag arrays and
 * marks the default ringtone's row. Tapping a row's left area starts or stops a preview through
 * the shared MediaPlayerManager, with this adapter registered as its status listener so that each
 * media callback redraws the rows. Tapping a row's button asks for that ringtone to become the
 * default; the row is remembered and becomes current only when showCurrentRingImage is called
 * afterwards. getView reads the flag arrays, which only append creates.
 */
package com.obtatec.ringtone.unicom;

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

import com.obtatec.ringtone.AutoRefreshAdapter;
import com.obtatec.ringtone.AutoRefreshListView;
import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.cmcc.RingJSONResponse;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.media.MediaStatusListener;
import com.obtatec.ringtone.utils.ClickUtils;
import com.obtatec.ringtone.utils.NetworkUtils;
import com.obtatec.ringtone.utils.RingToneUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnicomOrderAdapter extends AutoRefreshAdapter implements MediaStatusListener {
    private static final String TAG = "UnicomOrderAdapter";
    private UnicomPrelistenOrderedActivity mActivity;
    private AutoRefreshListView mListView;
    private LayoutInflater mInflater;
    /**
     * Raw list whose elements are read back as RingJSONResponse on every access.
     */
    private ArrayList mMusicInfoList;
    protected View mCurItemView;
    /**
     * Index of the row being previewed, or -1 when none; set by a row click and cleared by
     * onMediaInterrupted.
     */
    private int mCurItem = -1;
    private boolean mHasMore = true;
    private boolean mIsLoading = false;
    /**
     * Per-row flag that shows the playback controls; append recreates it at the list's size and
     * keeps mCurItem's entry true.
     */
    private boolean[] mItemStatus;
    /**
     * Per-row flag that shows the current-ringtone image; rebuilt by append and by
     * showCurrentRingImage.
     */
    private boolean[] mShowCurrentImageList;
    //当前设置彩铃在列表中的位置
    private int mCurrentImage = -1;
    //正在设置为默认彩铃的位置，设置成功后才成为当前位置
    private int mSettingDefaultImage = -1;
    //默认彩铃id
    private String mDefaultToneId = "";
    /**
     * Id of the ringtone last queried for preview, sent with the play-start statistics event.
     */
    private String mMusicId = "";

    public UnicomOrderAdapter(UnicomPrelistenOrderedActivity activity, AutoRefreshListView listView) {
        this.mActivity = activity;
        this.mListView = listView;
        mMusicInfoList = new ArrayList();
        mInflater = LayoutInflater.from(mActivity);
    }

    @Override
    public int getCount() {
        return mMusicInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMusicInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.unicom_ring_list_item, null);
            holder.mSettingButton = (ImageButton) convertView.findViewById(R.id.op_bttn);
            holder.mLeftView = convertView.findViewById(R.id.left_view);
            // The left view carries the holder as its tag, so mItemClickListener can get the row's
            // position and item from the clicked view alone.
            holder.mLeftView.setTag(holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.mMusicItem = (RingJSONResponse) mMusicInfoList.get(position);
        initItemShow(convertView, position, holder.mMusicItem);
        holder.mPosition = position;
        // The button's tag is the plain position, which mCrbtBttnClickListener reads back as an
        // Integer; it is reset on each bind because a recycled view may now show another row.
        holder.mSettingButton.setTag(position);
        holder.mSettingButton.setOnClickListener(mCrbtBttnClickListener);
        holder.mLeftView.setOnClickListener(mItemClickListener);
        showItemExtra(convertView, mItemStatus[position], mShowCurrentImageList[position]);
        return convertView;
    }

    private void initItemShow(View itemView, int position, RingJSONResponse item) {
        TextView dueDate = (TextView) itemView.findViewById(R.id.singer_name);
        dueDate.setText(mActivity.getString(R.string.valid_date) + item.mDueDate);

        TextView songName = (TextView) itemView.findViewById(R.id.song_name);
        if ("".equals(item.mSingerName)) {
            songName.setText(item.mRingName + "-" + mActivity.getString(R.string.unicom_net_friend_provide));
        } else {
            songName.setText(item.mRingName + "-" + item.mSingerName);
        }
    }

    /**
     * show means the row is the one being previewed; currentImage means it is the default
     * ringtone, and in both branches that row hides its set button.
     */
    private void showItemExtra(View itemView, boolean show, boolean currentImage) {
        View controlLayout = itemView.findViewById(R.id.media_control_layout);
        ImageButton setButton = (ImageButton) itemView.findViewById(R.id.op_bttn);
        ImageView image = (ImageView) itemView.findViewById(R.id.unicom_current_ring);
        //设置当前图片
        image.setVisibility(currentImage ? View.VISIBLE : View.GONE);
        // 如果没有播放，隐藏播放控件
        if (!show) {
            controlLayout.setVisibility(View.GONE);
            setButton.setVisibility(currentImage ? View.GONE : View.VISIBLE);
        } else {
            controlLayout.setVisibility(View.VISIBLE);
            if (currentImage) {
                setButton.setVisibility(View.GONE);
            } else {
                setButton.setVisibility(View.VISIBLE);
            }
            ProgressBar bufferProgress = (ProgressBar) itemView.findViewById(R.id.init_progress);
            ImageView playControl = (ImageView) itemView.findViewById(R.id.play_bttn);
            MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mActivity);
            int state = mediaMgr.getMediaStatus();
            // Only the previewed row gets here, so only it reflects the shared player's state; any
            // state other than the three listed leaves both views as they were.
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
                AnimationDrawable ad = (AnimationDrawable) playControl.getDrawable();
                // The check avoids calling start again on each redraw while the animation is
                // already running.
                if (!ad.isRunning()) {
                    ad.start();
                }
                break;
            default:
                break;
            }
        }
    }

    public class ViewHolder {
        int mPosition;
        RingJSONResponse mMusicItem;
        ImageButton mSettingButton;
        View mLeftView;
    }

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean prelisten = true;
            // The tag is the holder set in getView. Its mPosition is rewritten on every bind, so it
            // matches the row even after view recycling.
            ViewHolder holder = (ViewHolder) v.getTag();
            MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mActivity.getApplicationContext());
            //如果点击的是另一个item，关闭原播放器，更换当前播放Item，打开新播放器
            if (mCurItem != holder.mPosition) {
                if (mediaMgr.isInitialised()) {
                    mediaMgr.stopPlay(false);
                }

                // With mCurItem at -1 nothing was being previewed, so there is no old flag to
                // clear.
                if (mCurItem > -1) {
                    mItemStatus[mCurItem] = false;
                }
                mCurItem = holder.mPosition; // change current playing item to
                                            // this.
                mItemStatus[mCurItem] = true;
                mCurItemView = v;
                mediaMgr.registerMediaStatusListener(UnicomOrderAdapter.this);
                mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_PREPARING);
                //同一个item,MediaPlayerManager没有播放就启动播放，正在播放就停止播放
            } else {
                // The same row was tapped again: a started preview is stopped and no query is
                // sent; otherwise the preview is requested again.
                if (mediaMgr.mediaPlayerStarted()) {
                    prelisten = false;
                    mediaMgr.stopPlay(true);
                } else {
                    mediaMgr.registerMediaStatusListener(UnicomOrderAdapter.this);
                    mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_PREPARING);
                }
            }
            // prelisten is false only when this click stopped the same row's playback.
            if (prelisten) {
                mMusicId = holder.mMusicItem.mRingId;
                // 获取播放链接
                mActivity.mAsyncHandler.queryRingtoneValidateAndPrice(BaseActivity.TOKEN_UNICOM_QUERY_VALID_AND_PRICE_ORDER,
                        mActivity.mServerUrl, mMusicId);
            }
        }
    };

    private View.OnClickListener mCrbtBttnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a network the click only shows a toast; the default ringtone is left
            // unchanged.
            if (!NetworkUtils.isNetworkAvailable(mActivity)) {
                Toast.makeText(mActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            } else {
                // Repeated taps in quick succession are ignored, so only one set-default request
                // goes out.
                if (!ClickUtils.isFastDoubleClick()) {
                    int pos = (Integer) v.getTag();
                    RingJSONResponse ringInfo = (RingJSONResponse) mMusicInfoList.get(pos);
                    // The position is recorded before the request returns, so showCurrentRingImage
                    // marks this row once the request succeeds.
                    mSettingDefaultImage = pos;
                    Toast.makeText(mActivity, R.string.unicom_do_set_default_ring, Toast.LENGTH_SHORT).show();
                    mActivity.mAsyncHandler.startUnicomSetDefault(BaseActivity.TOKEN_UNICOM_SET_DEFAULT,
                            mActivity.mServerUrl, mActivity.mLoginNumber, ringInfo.mRingId);
                }
            }
        }
    };
    
    /**
     * 设置默认彩铃id
     * 
     * @param defaultId
     */
    public void setDefaultToneId(String defaultId) {
        mDefaultToneId = defaultId;
        Log.i(TAG, "setDefaultToneId,mDefaultToneId=" + mDefaultToneId);
        // Passing true redraws the list right away, since this may arrive after the rows are
        // already shown.
        showDefaultTone(true);
    }
    
    /**
     * 显示设置为默认彩铃的当前图片
     */
    private void showDefaultTone(boolean isRefresh) {
        // An empty id means no default is known yet: nothing is marked and nothing is redrawn.
        if (!mDefaultToneId.isEmpty()) {
            for (int i = 0; i < mMusicInfoList.size(); i++) {
                RingJSONResponse item = (RingJSONResponse) mMusicInfoList.get(i);
                Log.i(TAG, "showDefaultTone,mRingId=" + item.mRingId);
                // Only the first matching row is marked, and no flag is cleared here. For example,
                // a default id found at index 3 sets mCurrentImage to 3 and flag 3 to true; an id
                // not yet loaded marks nothing until a later append brings it in.
                if (item.mRingId.equals(mDefaultToneId)) {
                    mCurrentImage = i;
                    mShowCurrentImageList[i] = true;//设置当前图片为true
                    break;
                }
            }
            // append passes false because it calls notifyDataSetChanged itself.
            if (isRefresh) {
                notifyDataSetChanged();
            }
        }
    }
    
    public void showCurrentRingImage() {
        // Called when setting the default succeeded: the row becomes the current one, and its id
        // the default id that later appends mark.
        mCurrentImage = mSettingDefaultImage;
        // Needs a preceding button click: with mSettingDefaultImage still -1 the lookup throws an
        // IndexOutOfBoundsException.
        mDefaultToneId = ((RingJSONResponse) mMusicInfoList.get(mCurrentImage)).mRingId;
        // Every other row's flag is cleared, so only the new default shows the image.
        for (int i = 0; i < mShowCurrentImageList.length; i++) {
            mShowCurrentImageList[i] = (i == mCurrentImage);
        }
        notifyDataSetChanged();
    }
    
    @Override
    public boolean isLoadingMore() {
        return mIsLoading;
    }

    public void initialise() {
        mListView.setAdapter(this);
        boolean hasNetwork = NetworkUtils.isNetworkAvailable(mActivity);
        // Only the first load sends requests. The default-ringtone query runs beside the first
        // page, and either order works, because append and setDefaultToneId both call
        // showDefaultTone.
        if (mMusicInfoList.size() <= 0 && hasNetwork) {
            loadNextSegment();
            //请求联通当前用户的设置彩铃
            mActivity.mAsyncHandler.unicomQueryDefaultRing(
                    BaseActivity.TOKEN_UNICOM_QUERY_DEFAULT, mActivity.mServerUrl, mActivity.mLoginNumber);
        }
        // Without a network the footer is set to its false state instead of loading.
        if (!hasNetwork) {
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
        int size = mMusicInfoList.size();
        // Ceiling division gives the next page index, starting at 0 for an empty list. If
        // NUM_PER_PAGE were 20, 40 items give (40 + 19) / 20 = 2 and 45 items give 3.
        int nextPage = (size + RingToneUtils.NUM_PER_PAGE - 1) / RingToneUtils.NUM_PER_PAGE;
        mActivity.mAsyncHandler.unicomGetOrderedList(BaseActivity.TOKEN_UNICOM_GET_ORDERED_LIST,
                mActivity.mServerUrl, mActivity.mLoginNumber, nextPage);
    }

    @Override
    public void append(List content) {
        // Cleared first, so isLoadingMore reports false even when content is null.
        mIsLoading = false;
        if (content != null) {
            mMusicInfoList.addAll(content);

            Log.i(TAG, "append content end------------------------");
            Log.i(TAG, " mMusicInfoList.size=" + mMusicInfoList.size());
            Log.i(TAG, " mActivity.mOrderedTotalCount=" + mActivity.mOrderedTotalCount);
            // Once the loaded count reaches the activity's total, mHasMore turns false; nothing in
            // this class sets it back to true.
            if (mMusicInfoList.size() >= mActivity.mOrderedTotalCount) {
                mHasMore = false;
            }
            mListView.updateFootViewState(true);

            // Rows are only added at the end, so the old playing and current indexes stay valid
            // and are carried into the new arrays.
            if (mMusicInfoList.size() > 0) {
                mItemStatus = new boolean[mMusicInfoList.size()];
                if (mCurItem > -1) {
                    mItemStatus[mCurItem] = true;
                }
                //设置当前图片显示
                mShowCurrentImageList = new boolean[mMusicInfoList.size()];
                if (mCurrentImage > -1) {
                    mShowCurrentImageList[mCurrentImage] = true;
                }
                showDefaultTone(false);
            }
            notifyDataSetChanged();
        } else {
            // A null page keeps the list and mHasMore as they were and sets the footer to its
            // false state.
            mListView.updateFootViewState(false);
        }
    }

    @Override
    public void onMediaPreparing() {
        notifyDataSetChanged();
    }

    @Override
    public void onMediaStart() {
        notifyDataSetChanged();
        // Statistics event for a preview start, carrying the ringtone id saved at click time and a
        // fixed source value.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("songid", mMusicId);
        map.put("source", 21);
        YoujuStatisticsUtils.onEvent(mActivity, "CrbtPlayStart2", null, map);
    }

    @Override
    public void onMediaPause() {

    }

    @Override
    public void onMediaStop() {
        notifyDataSetChanged();
    }

    @Override
    public void onMediaCompletion() {
        notifyDataSetChanged();
    }

    @Override
    public void onMediaInterrupted() {
        // The previewed row is dropped, so its controls are hidden on the redraw and the next tap
        // counts as a new row.
        if (mCurItem > -1) {
            mItemStatus[mCurItem] = false;
            mCurItem = -1;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onMediaProgress(int seconds) {

    }

    @Override
    public void onBufferingStart() {
        // Buffering changes trigger a redraw so the previewed row's spinner and play icon follow
        // the player's state.
        notifyDataSetChanged();
    }

    @Override
    public void onBufferingEnd() {
        notifyDataSetChanged();
    }

}
