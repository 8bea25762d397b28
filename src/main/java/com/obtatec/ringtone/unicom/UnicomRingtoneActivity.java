/*
 * Runs a ringtone browsing screen in one of three modes, chosen by the "from" intent extra. The
 * classification mode shows a tag strip above a ViewPager, and each page holds its own list and
 * adapter. The ranking mode shows a single list, and the default mode shows a single list under a
 * banner gallery. Network calls go through UnicomAsyncHandler, which queues the adapter behind
 * each class-list or prelisten request so that completions reach the page that asked. Banner
 * images download on a background thread and are posted to mHandler, which rebuilds the gallery
 * and its marks. Service check and open results lead to order, login or prompt flows that read the
 * current ring from the active adapter.
 */
package com.obtatec.ringtone.unicom;

import amigoui.app.AmigoAlertDialog;
import amigoui.app.AmigoProgressDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.AutoRefreshListView;
import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.SpreadAdapter;
import com.obtatec.ringtone.TagViewAdapter;
import com.obtatec.ringtone.bean.SpreadBannerInfo;
import com.obtatec.ringtone.cmcc.AsyncHandler;
import com.obtatec.ringtone.cmcc.ResponseInfo;
import com.obtatec.ringtone.cmcc.RingJSONResponse;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.topic.SpecialTopicActivity;
import com.obtatec.ringtone.utils.DownloadBitmapUtils;
import com.obtatec.ringtone.utils.NetworkUtils;
import com.obtatec.ringtone.utils.SharedPreferenceUtils;
import com.obtatec.ringtone.utils.XmlHelper;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements View.OnClickListener for the classification and ranking buttons of the default mode.
 * Both buttons start a new instance of this same activity with a different "from" extra.
 */
public class UnicomRingtoneActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "UnicomRingtoneActivityTag";
    private UnicomRingtoneAdapter mAdapter;
    private AutoRefreshListView mListView;
    private static final String FROM_CLASSIFICATION = "classification";
    private static final String FROM_RANKING = "ranking";
    private static final String POSITION_INDICATOR = "position_indicator";
    private static final int UNICOM_CLASSIFICATION_ID_FROM = 11;
    /**
     * mPrePos and mNewPos are the start and end x of the indicator animation. mPrePos takes the
     * last end value, so each new animation starts where the previous one stopped.
     */
    private float mPrePos = 0;
    private float mNewPos = 0;
    /**
     * This is the index of the highlighted tag. updateScrollerDisplay compares against it and
     * moves it, and onSaveInstanceState stores it.
     */
    private int mCurTagViewIndex = 0;
    private LinearLayout mTagLayout;
    private ImageView mIndicator;
    private ViewPager mViewPager;
    private HorizontalScrollView mScrollView;
    private TagViewAdapter mPagerAdapter;
    private int mWindowWidth;
    /**
     * This flag is set only in onCreate. It decides whether requests and callbacks use the current
     * page's adapter or the single mAdapter.
     */
    private boolean isClassification = false;
    private AmigoProgressDialog mOpeningUnicomDialog;
    private LinearLayout mHeaderLayout;
    private LinearLayout mBanner;
    private String mFrom;
    private ImageView mClassView;
    private ImageView mRankView;
    /**
     * onGetSpreadInfoComplete replaces this with the server's list, and the download thread in
     * getBitmapFromHttp then reads it.
     */
    private ArrayList<RingJSONResponse> mSpreadInfoList;
    private TabWidget mSpreadMark;
    private SpreadAdapter mSpreadAdapter;
    private TranslateAnimation mAnimation;
    /**
     * Maps a tapped tag to the pager page with the same index. The page-change listener then does
     * the highlighting, scrolling and loading. This works because fillTagContentPager creates one
     * page per tag child, in the same order.
     */
    private View.OnClickListener mTagClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            ViewGroup container = (ViewGroup) view.getParent();
            int index = container.indexOfChild(view);
            mViewPager.setCurrentItem(index);
        }
    };
    /**
     * Created with no Looper argument while the activity is being built, so it handles messages on
     * the main thread. Only message 0 is handled; getBitmapFromHttp posts it with the downloaded
     * banner list.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:{
                    final ArrayList<SpreadBannerInfo> bannerInfos = (ArrayList<SpreadBannerInfo>) msg.obj;
                    ArrayList<ImageView> images = new ArrayList<ImageView>();
                    // Three slots are shown, or four when more than three banners arrived.
                    // Example: 6 banners give slots 0 to 2 with their own images, and slot 3 shows
                    // the "more" cover; tapping slot 3 hands all 6 banners to startSpecialTopic.
                    int spreadSize = 3;
                    if (bannerInfos.size() > 3) {
                        spreadSize = 4;
                    }
                    for (int i = 0; i < spreadSize; i++) {
                        SpreadBannerInfo spreadBannerInfo = bannerInfos.get(i);
                        ImageView image = new ImageView(mContext);
                        Gallery.LayoutParams param = new Gallery.LayoutParams(mSpreadImageWidth,
                                mSpreadImageHeight);
                        image.setLayoutParams(param);
                        image.setScaleType(ImageView.ScaleType.FIT_XY);
                        Bitmap bitmap = BitmapFactory.decodeFile(spreadBannerInfo.mImagePath);
                        // A file that does not decode gets the default cover. In four-slot mode,
                        // the fourth slot shows the "more" cover only when its bitmap decoded, and
                        // that bitmap itself is not shown.
                        if (bitmap == null) {
                            image.setImageResource(R.drawable.default_spread_cover);
                        } else {
                            if(spreadSize == 4 && i == 3){
                                image.setImageResource(R.drawable.more_spread_cover);
                            }else{
                                image.setImageBitmap(bitmap);
                            }
                        }
                        images.add(image);
                    }
                    // Swapping the adapter data must be followed by notifyDataSetChanged so the
                    // gallery redraws with the new images and count.
                    mSpreadAdapter.setData(images, spreadSize);
                    mSpreadAdapter.notifyDataSetChanged();
                    // The listener branches on the item id that SpreadAdapter reports, not on the
                    // raw gallery position, which starts near Integer.MAX_VALUE / 2. Id 3 is the
                    // "more" slot. Any other id indexes bannerInfos: action type "0" opens the
                    // in-app spread screen, "1" opens the URL, and any other type does nothing.
                    mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
                            Log.i(TAG, "id=" + id);
                            if (id == 3) {
                                startSpecialTopic(bannerInfos);
                            } else {
                                SpreadBannerInfo sbi = bannerInfos.get((int) id);
                                String actionType = sbi.mActionType;
                                if ("0".equals(actionType)) {
                                    startSpreadActivity(sbi);
                                } else if ("1".equals(actionType)) {
                                    startIE(sbi);
                                }
                            }
                        }
                    });
                    // Rebuilds the dot marks so their count matches the three or four slots now in
                    // the gallery.
                    resetSpreadMark(spreadSize);
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before the view setup below, because initRecommendNewView issues its
        // banner request through it.
        mAsyncHandler = new UnicomAsyncHandler(this);
        mSpreadInfoList = new ArrayList<RingJSONResponse>();
        Intent intent = getIntent();
        mFrom = intent.getStringExtra("from");
        // Picks the mode. Classification pages get their adapters from initCurContentView, while
        // ranking and default mode share one mAdapter, chosen by mSubChartId.
        if (FROM_CLASSIFICATION.equals(mFrom)) {
            isClassification = true;
            initClassificationView();
        } else {
            if (FROM_RANKING.equals(mFrom)) {
                initRankingView();
                // The third argument is the value classification pages pass as a class id (11 and
                // up). Here it is 10, and mSubChartId names the list to load instead.
                mAdapter = new UnicomRingtoneAdapter(this, mListView, 10);
                mAdapter.mSubChartId = UNICOM_RANKING_ID;
            } else {
                initRecommendNewView();
                mAdapter = new UnicomRingtoneAdapter(this, mListView, 10);
                mAdapter.mSubChartId = UNICOM_RECOMMEND_NEW_ID;
                // An empty 232dp header keeps the first rows below the banner header. HeadScroll
                // then moves mHeaderLayout up by the list's scroll offset.
                View view = new View(mContext);
                AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, dp2px(232, this));
                view.setLayoutParams(param);
                mListView.addHeaderView(view);
                mListView.setIHeadScroll(new HeadScroll());
            }
            // The footer and adapter are attached before initialise(), the same order that
            // initCurContentView uses for classification pages.
            mListView.setFooterView(createFooterView());
            mListView.bindContentAdapter(mAdapter);
            mAdapter.initialise();
        }
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The window width is read once here. snapToSelected uses it to center a tag in the scroll
        // strip.
        mWindowWidth = manager.getDefaultDisplay().getWidth();
        // Logs an entry event each time the screen is created, whatever its mode.
        YoujuStatisticsUtils.postOrderEvent(mContext,
                "enterCUCCRing");
    }

    @Override
    public void refreshView() {
        super.refreshView();
        if (isNeedRefresh) {
            if (isClassification) {
                getCurListView().updateFootViewState(false);
            } else {
                mListView.updateFootViewState(false);
            }
        } else {
            isNeedRefresh = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unlike the entry event in onCreate, this event is sent on every resume.
        YoujuStatisticsUtils.onEvent(mContext,
                "UseCrbt2", null, null);
    }

    public boolean isClassification() {
        return isClassification;
    }

    /**
     * Pages whose list has no adapter bound yet are skipped by the null check, because
     * initCurContentView binds adapters only when a page is first shown. Example: with five pages
     * and prelistenClassId 13, page 2 keeps its item and pages 0, 1, 3 and 4 are reset.
     */
    public void resetAdapterState(int prelistenClassId) {
        for (int index = 0; index < mPagerAdapter.getCount(); index++) {
            // Page i has class id i + 11. Every page except the one with prelistenClassId has its
            // current item reset.
            if (prelistenClassId != index + UNICOM_CLASSIFICATION_ID_FROM) {
                UnicomRingtoneAdapter adapter = getPageAdapter(index);
                if (adapter != null) {
                    adapter.resetCurItem();
                }
            }
        }
    }

    /**
     * Tags come from the asset XML. The indicator is 74dp wide and 2dp high, and its 8dp left
     * margin matches each tag's 8dp left padding. fillTagScroller must run before
     * fillTagContentPager, because the page count is taken from the number of tag views. Only page
     * 0 gets an adapter at this point.
     */
    private void initClassificationView() {
        mActionBar.setTitle(R.string.classification_title);
        setContentView(R.layout.unicom_classification_activity);
        mScrollView = (HorizontalScrollView) findViewById(R.id.tag_scroller);
        mTagLayout = (LinearLayout) findViewById(R.id.tag_list);
        mViewPager = (ViewPager) findViewById(R.id.tag_content_pager);
        mViewPager.setOnPageChangeListener(new PageChangeListener());
        mIndicator = (ImageView) findViewById(R.id.tag_indicator);
        ArrayList<XmlHelper.TagInfo> tagInfoList = new ArrayList<XmlHelper.TagInfo>();
        XmlHelper helper = new XmlHelper(this);
        helper.getDefaultFromAsset(tagInfoList, "tags_unicom.xml");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp2px(74, this),
                dp2px(2, this));
        params.leftMargin = dp2px(8, this);
        mIndicator.setLayoutParams(params);
        fillTagScroller(tagInfoList);
        fillTagContentPager();
    }

    /**
     * Only inflates the layout and finds the list. onCreate builds and binds the adapter.
     */
    private void initRankingView() {
        mActionBar.setTitle(R.string.ranking_title);
        this.setContentView(R.layout.unicom_ranking_activity);
        mListView = (AutoRefreshListView) findViewById(R.id.ring_list);
    }

    /**
     * Builds the banner gallery with placeholder covers and dot marks, requests the real banner
     * data, and wires the classification and ranking buttons.
     */
    private void initRecommendNewView() {
        mActionBar.setTitle(R.string.unicom_ringtone_text);
        this.setContentView(R.layout.unicom_ringtone_activity);
        mClassView = (ImageView) findViewById(R.id.classification);
        mRankView = (ImageView) findViewById(R.id.ranking);
        mListView = (AutoRefreshListView) findViewById(R.id.recommend_list);
        mHeaderLayout = (LinearLayout) findViewById(R.id.header_layout);
        mBanner = (LinearLayout) findViewById(R.id.banner);
        // An empty listener makes the header clickable, so taps on it are handled there and do
        // nothing.
        mHeaderLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        mGallery = (Gallery) findViewById(R.id.spread_gallery);
        // SPREAD_COUNT_MIN default covers fill the gallery until mHandler replaces them with
        // downloaded images.
        ArrayList<ImageView> views = new ArrayList<ImageView>();
        int i = 0;
        for (i = 0; i < SPREAD_COUNT_MIN; i++) {
            ImageView view = new ImageView(mContext);
            view.setImageResource(R.drawable.default_spread_cover);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setLayoutParams(new Gallery.LayoutParams(mSpreadImageWidth,
                    mSpreadImageHeight));
            views.add(view);
        }
        mSpreadAdapter = new SpreadAdapter(views, SPREAD_COUNT_MIN);
        mGallery.setAdapter(mSpreadAdapter);
        // Starts near the middle of the int range so the gallery can scroll far either way. The
        // value is rounded down to a multiple of the slot count so the first banner is selected.
        // Example with 4 slots: 1073741823 % 4 is 3, so the selection is 1073741820.
        mGallery.setSelection(Integer.MAX_VALUE / 2
                - Integer.MAX_VALUE / 2 % (SPREAD_COUNT_MIN));
        // The reply arrives in UnicomAsyncHandler.onGetSpreadInfoComplete.
        mAsyncHandler.getSpreadInfo(TOKEN_UNICOM_GET_SPREAD_INFO,
                mServerUrl, SPREAD_TYPE_UNICOM, SPREAD_RESOLUTION);
        mSpreadMark = (TabWidget) findViewById(R.id.spread_mark);
        float density = getResources().getDisplayMetrics().density;
        // Adds one dot per placeholder, each with weight 1 and 2dp side padding scaled by the
        // screen density. The dot count must match the gallery count, or setCurrentTab would point
        // at a missing tab.
        for (i = 0; i < SPREAD_COUNT_MIN; i++) {
            ImageView view = new ImageView(mContext);
            view.setImageResource(R.drawable.spread_mark_selector);
            view.setPadding((int) (2 * density), 0, (int) (2 * density), 0);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            mSpreadMark.addView(view, i);
        }
        mSpreadMark.setCurrentTab(mGallery.getSelectedItemPosition()
                % SPREAD_COUNT_MIN);
        // The dot index is taken from the item id, so the dot follows the banner rather than the
        // huge raw position.
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                mSpreadMark.setCurrentTab((int) id);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mClassView.setOnClickListener(this);
        mRankView.setOnClickListener(this);
    }

    /**
     * The auto-slide runnable is inherited. It is first posted once the window is attached, after
     * GALLERY_AUTO_SLIDE_SPACE.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mGalleryAutoSlideHandler.postDelayed(mGalleryAutoSlide, GALLERY_AUTO_SLIDE_SPACE);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes any pending slide so the gallery stops sliding once the window is gone.
        mGalleryAutoSlideHandler.removeCallbacks(mGalleryAutoSlide);
    }

    /**
     * Each tag starts dimmed at alpha 170 and unselected, and the first tag is then raised to 255
     * and selected. Every tag has 8dp left padding, and the last tag also gets 8dp on the right so
     * the strip ends with a margin.
     */
    private void fillTagScroller(ArrayList<XmlHelper.TagInfo> list) {
        for (int index = 0; index < list.size(); index++) {
            XmlHelper.TagInfo tagInfo = list.get(index);
            View view = mLayoutInflater.inflate(R.layout.tag_item, null);
            ImageView image = (ImageView) view.findViewById(R.id.tag_image);
            image.setAlpha(170);
            image.setImageResource(tagInfo.mIcon);
            TextView text = (TextView) view.findViewById(R.id.tag_title);
            text.setText(tagInfo.mTitle);
            text.setSelected(false);
            if (index == list.size() - 1) {
                view.setPadding(dp2px(8, this), 0, dp2px(8, this), 0);
            } else {
                view.setPadding(dp2px(8, this), 0, 0, 0);
            }
            view.setTag(tagInfo);
            view.setOnClickListener(mTagClickListener);
            if (index == 0) {
                text.setSelected(true);
                image.setAlpha(255);
            }
            mTagLayout.addView(view);
        }
    }

    /**
     * Creates one list page per tag view. Only page 0 is given an adapter now, with class id 11;
     * onPageSelected fills the other pages when they are first shown.
     */
    private void fillTagContentPager() {
        List<View> viewList = new ArrayList<View>();
        LinearLayout ringListLayout;
        int pageCount = mTagLayout.getChildCount();
        for (int index = 0; index < pageCount; index++) {
            ringListLayout = (LinearLayout) mLayoutInflater.inflate(
                    R.layout.unicom_ring_list_layout, null);
            viewList.add(ringListLayout);
        }
        mPagerAdapter = new TagViewAdapter(viewList);
        mViewPager.setAdapter(mPagerAdapter);
        initCurContentView(viewList.get(0), UNICOM_CLASSIFICATION_ID_FROM);
    }

    /**
     * The index parameter is a class id, the page index plus 11. When the list reports exactly one
     * item, that item is taken to be the footer from an earlier call and removed, so
     * re-initialising a page does not stack footers.
     */
    private void initCurContentView(View layout, int index) {
        AutoRefreshListView listView = (AutoRefreshListView) layout
                .findViewById(R.id.ring_list);
        if (listView.getCount() == 1) {
            listView.removeFooterView(listView.getChildAt(0));
        }
        listView.setFooterView(createFooterView());
        UnicomRingtoneAdapter listAdapter = new UnicomRingtoneAdapter(this,
                listView, index);
        listView.bindContentAdapter(listAdapter);
        listAdapter.initialise();
    }

    /**
     * Overrides the shared request handler so responses reach the right adapter and the right
     * service-check, open and prelisten flows.
     */
    private class UnicomAsyncHandler extends AsyncHandler {
        /**
         * Holds adapters in the order their class-list requests were sent. Each completion takes
         * the oldest entry, which assumes responses come back in the order the requests went out.
         */
        private ArrayList<UnicomRingtoneAdapter> mAdapterQueue = new ArrayList<UnicomRingtoneAdapter>();
        /**
         * Holds one entry per pending validate-and-price query, so completions can tell whether a
         * newer query is still pending.
         */
        private ArrayList<UnicomRingtoneAdapter> mPrelistenQueue = new ArrayList<UnicomRingtoneAdapter>();

        public UnicomAsyncHandler(Context context) {
            super(context);
        }

        /**
         * Images are downloaded only when the result code is "200" and the total count reaches
         * SPREAD_COUNT_MIN. A null response or any other code leaves the placeholder covers.
         * mTotalCount must be numeric, or parseInt throws.
         */
        @Override
        protected void onGetSpreadInfoComplete(int token,
                UnicomRingJSONResponse response) {
            super.onGetSpreadInfoComplete(token, response);
            if (response == null) {
                return;
            } else {
                String resCode = response.mResultCode;
                if ("200".equals(resCode)) {
                    int totalCount = Integer.parseInt(response.mTotalCount);
                    if (totalCount >= SPREAD_COUNT_MIN) {
                        mSpreadInfoList = (ArrayList<RingJSONResponse>) response.mRingList;
                        if (mSpreadInfoList != null) {
                            getBitmapFromHttp();
                        }
                    }
                }
            }
        }

        @Override
        public void unicomListByClass(int token, String uri, String classId,
                int begin, String carrier) {
            // Records the page adapter before the request goes out, so the reply reaches that page
            // even if the user has swiped to another one.
            mAdapterQueue.add(getCurPageAdapter());
            super.unicomListByClass(token, uri, classId, begin, carrier);
        }

        /**
         * Only the chart token is handled. Its rows go to mAdapter, and a null response is logged
         * and still passed to append.
         */
        @Override
        public void onUnicomListByChartComplete(int token, List response) {
            switch (token) {
                case TOKEN_UNICOM_LIST_BY_CHART: {
                    if (response == null) {
                        Log.i(TAG, "TAG_UNICOM_LIST_BY_CHART,response == null");
                    }
                    mAdapter.append(response);
                    break;
                }
            }
        }

        /**
         * The oldest queued adapter receives the rows, following the order set in
         * unicomListByClass.
         */
        @Override
        public void onUnicomListByClassComplete(int token, List response) {
            UnicomRingtoneAdapter adapter = null;
            if (mAdapterQueue.size() > 0) {
                adapter = mAdapterQueue.remove(0);
            }
            adapter.append(response);
        }

        @Override
        protected void onOpenUnicomNoVerifycodeComplete(int token,
                ResponseInfo response) {
            // The progress dialog from showOpenUnicomVipDialog is dismissed first in every
            // outcome.
            mOpeningUnicomDialog.dismiss();
            if (response == null) {
                showToast(R.string.unicom_open_network_exception);
                return;
            } else {
                // Either of these two codes counts as success and leads to the order screen for
                // the active adapter's ring. Any other code shows a toast that includes the code.
                if ("000000".equals(response.getResCode())
                        || "000001".equals(response.getResCode())) {
                    showToast(R.string.unicom_open_normal_success);
                    startUnicomOrderActivity();
                } else {
                    Toast.makeText(
                            mContext,
                            getString(R.string.toast_open_failed)
                                    + "open code:" + response.getResCode(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onCheckUnicomComplete(int token, ResponseInfo response) {
            // Closes the auto-login dialog of the active adapter first. Code 000000 with state 1
            // goes to ordering, 000000 with another state or code 301001 shows the open prompt,
            // and a null response or any other code shows the network toast.
            if (FROM_CLASSIFICATION.equals(mFrom)) {
                UnicomRingtoneAdapter curPageAdapter = getCurPageAdapter();
                if (curPageAdapter.mAutoLoginDialog.isShowing()) {
                    curPageAdapter.mAutoLoginDialog.dismiss();
                }
            } else {
                if (mAdapter.mAutoLoginDialog.isShowing()) {
                    Log.i(TAG, " the auto login dialog dismiss");
                    mAdapter.mAutoLoginDialog.dismiss();
                }
            }

            if (response == null) {
                showToast(R.string.unicom_check_network_exception);
            } else {
                if ("000000".equals(response.getResCode())) {
                    if (response.getState() == 1) {
                        startUnicomOrderActivity();
                    } else {
                        showOpenUnicomVipDialog();
                    }
                } else if ("301001".equals(response.getResCode())) {
                    showOpenUnicomVipDialog();
                } else {
                    showToast(R.string.unicom_check_network_exception);
                }
            }
        }

        @Override
        public void queryRingtoneValidateAndPrice(int token, String uri,
                String toneid) {
            // Records which adapter asked for the prelisten, one entry per query, before the
            // request is sent.
            if (isClassification) {
                mPrelistenQueue.add(getCurPageAdapter());
            } else {
                mPrelistenQueue.add(mAdapter);
            }
            super.queryRingtoneValidateAndPrice(token, uri, toneid);
        }

        @Override
        public void onQueryRingtoneValidateAndPriceComplete(int token,
                ResponseInfo response) {
            Log.i(TAG, "onQueryRingtoneValidateAndPriceComplete");
            MediaPlayerManager mediaMgr = MediaPlayerManager
                    .getInstance(mContext);
            // Each completion removes one entry. If entries remain afterwards, a newer query is
            // still pending and this response is dropped. Example: ring A then ring B are tapped
            // quickly, giving queue [X, Y]. A's reply removes X and returns, and B's reply removes
            // Y, then stores and plays its response.
            if (isClassification) {
                if (mPrelistenQueue.size() > 0) {
                    UnicomRingtoneAdapter adapter = mPrelistenQueue.get(0);
                    mPrelistenQueue.remove(0);
                    if (mPrelistenQueue.size() > 0) {
                        return;
                    }
                    adapter.mPrelistenResponse = response;
                }
            } else {
                if (mPrelistenQueue.size() > 0) {
                    mPrelistenQueue.remove(0);
                    if (mPrelistenQueue.size() > 0) {
                        return;
                    }
                    mAdapter.mPrelistenResponse = response;
                }
            }
            // With no response, playback is reset and a failure event tagged "network error" is
            // logged.
            if (response == null) {
                cantPrelisten(mediaMgr);
                showToast(R.string.unicom_net_exception_or_ring_not_found);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("error", "network error");
                YoujuStatisticsUtils.onEvent(mContext,
                        "CrbtPlayFail2",
                        null, map);
            } else if ("000000".equals(response.getResCode())) {
                // isPause is inherited. While the activity is paused, a valid reply only resets
                // playback and does not start audio.
                if (isPause) {
                    cantPrelisten(mediaMgr);
                } else {
                    String url = response.getUrl();
                    if ("".equals(url)) {
                        Log.i(TAG, "url is null");
                        cantPrelisten(mediaMgr);
                        showToast(R.string.unicom_no_toneid);
                    } else {
                        // The shared player is initialised on first use, then streams the returned
                        // URL.
                        if (!mediaMgr.isInitialised()) {
                            mediaMgr.initialise();
                        }
                        mediaMgr.startPlay(url);
                    }
                }
            } else {
                Log.i(TAG, "rescode=" + response.getResCode());
                cantPrelisten(mediaMgr);
                showToast(R.string.unicom_no_toneid);
            }
        }

        /**
         * Sets the player to idle and redraws the active list so its play state is cleared, then
         * drops one more pending prelisten entry if there is one.
         */
        private void cantPrelisten(MediaPlayerManager manager) {
            manager.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
            if (isClassification) {
                getCurPageAdapter().notifyDataSetChanged();
            } else {
                mAdapter.notifyDataSetChanged();
            }
            popPrelistenQueue();
        }

        private void popPrelistenQueue() {
            if (mPrelistenQueue.size() > 0) {
                mPrelistenQueue.remove(0);
            }
        }
    }

    /**
     * Only page selection is acted on; scroll callbacks are ignored.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        /**
         * Moves the indicator and tag highlight, then loads the page if needed. A page without an
         * adapter gets one on first view, with class id index + 11 (page 3 gives 14). A page whose
         * adapter is empty is reloaded only while the network is available.
         */
        public void onPageSelected(int index) {
            Log.i(TAG, "pageindex=" + index);
            snapToSelected(index);
            updateScrollerDisplay(index);
            UnicomRingtoneAdapter adapter = getCurPageAdapter();
            LinearLayout layout = getCurPage();
            if (layout != null && adapter == null) {
                initCurContentView(layout, index
                        + UNICOM_CLASSIFICATION_ID_FROM);
            } else {
                if (adapter.isEmpty()
                        && NetworkUtils.isNetworkAvailable(mContext)) {
                    initCurContentView(layout, index
                            + UNICOM_CLASSIFICATION_ID_FROM);
                }
            }
        }
    }

    /**
     * The indicator slides from its last x to the tag's x over 500 ms, and fillAfter keeps it
     * there. Tag 1 scrolls the strip to 0. Middle tags are centered; example: width 1080, tag x
     * 600 and tag width 200 give an offset of 440, so the scroll goes to 160. Tag 0 and the last
     * tag scroll to their own x, kept within the scroll range by the scroll view.
     */
    private void snapToSelected(int position) {
        if (position >= 0) {
            View v = mTagLayout.getChildAt(position);
            if (v != null) {
                int sx = (int) v.getX();
                mNewPos = sx;
                mAnimation = new TranslateAnimation(mPrePos, mNewPos, 1, 1);
                mAnimation.setDuration(500);
                mAnimation.setFillAfter(true);
                mIndicator.startAnimation(mAnimation);
                mPrePos = mNewPos;
                if (position == 1) {
                    sx = 0;
                } else if (position > 1 && position < mTagLayout.getChildCount() - 1) {
                    int viewWidth = v.getWidth();
                    int centerOffset = mWindowWidth / 2 - viewWidth / 2;
                    sx = sx - centerOffset;
                }
                mScrollView.smoothScrollTo(sx, 0);
            }
        }
    }

    /**
     * Does nothing when the same tag is selected again. Otherwise it dims the previous tag, then
     * brightens and selects the new one and stores its index.
     */
    private void updateScrollerDisplay(int index) {
        if (index != mCurTagViewIndex) {
            View preView = mTagLayout.getChildAt(mCurTagViewIndex);
            if (preView != null) {
                ImageView preImage = (ImageView) preView
                        .findViewById(R.id.tag_image);
                preImage.setAlpha(170);
                TextView preText = (TextView) preView
                        .findViewById(R.id.tag_title);
                preText.setSelected(false);
            }

            mCurTagViewIndex = index;
            View curView = mTagLayout.getChildAt(index);
            ImageView curImage = (ImageView) curView
                    .findViewById(R.id.tag_image);
            curImage.setAlpha(255);
            TextView curText = (TextView) curView.findViewById(R.id.tag_title);
            curText.setSelected(true);
        }
    }

    /**
     * Finds the ring list inside the page view that TagViewAdapter holds for this index and
     * returns whatever adapter is bound to that list.
     */
    private UnicomRingtoneAdapter getPageAdapter(int page) {
        AutoRefreshListView listView = (AutoRefreshListView) mPagerAdapter
                .getItem(page).findViewById(R.id.ring_list);
        return (UnicomRingtoneAdapter) listView.getContentAdapter();
    }

    /**
     * These helpers all follow the ViewPager's current item, so they only apply in classification
     * mode, where mPagerAdapter exists.
     */
    private LinearLayout getCurPage() {
        return (LinearLayout) mPagerAdapter.getItem(mViewPager.getCurrentItem());
    }

    private AutoRefreshListView getCurListView() {
        return (AutoRefreshListView) getCurPage().findViewById(R.id.ring_list);
    }

    private UnicomRingtoneAdapter getCurPageAdapter() {
        return (UnicomRingtoneAdapter) getCurListView().getContentAdapter();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only classification mode has tag state worth saving.
        if (isClassification) {
            outState.putInt(POSITION_INDICATOR, mCurTagViewIndex);
        }
    }

    @Override
    public void onRestoreInstanceState(final Bundle icicle) {
        if (isClassification) {
            mCurTagViewIndex = icicle.getInt(POSITION_INDICATOR);
            new Handler() {
                public void handleMessage(android.os.Message msg) {
                    if (mTagLayout != null) {
                        unhighlightItem(0);
                        highlightItem(mCurTagViewIndex);
                        mViewPager.setCurrentItem(mCurTagViewIndex);
                        snapToSelected(mCurTagViewIndex);
                    }
                }

            }.sendEmptyMessage(500);
        }
    }

    /**
     * Applies the same dimmed styling as updateScrollerDisplay, but leaves mCurTagViewIndex alone.
     */
    private void unhighlightItem(int index) {
        View view = mTagLayout.getChildAt(index);
        if (view != null) {
            ImageView preImage = (ImageView) view
                    .findViewById(R.id.tag_image);
            preImage.setAlpha(170);
            TextView preText = (TextView) view
                    .findViewById(R.id.tag_title);
            preText.setSelected(false);
        }
    }

    /**
     * Applies the highlighted styling. Unlike unhighlightItem, it does not check for a missing
     * view at the index.
     */
    private void highlightItem(int index) {
        View curView = mTagLayout.getChildAt(index);
        ImageView curImage = (ImageView) curView
                .findViewById(R.id.tag_image);
        curImage.setAlpha(255);
        TextView curText = (TextView) curView.findViewById(R.id.tag_title);
        curText.setSelected(true);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.classification:
            Intent classification = new Intent(this,
                    UnicomRingtoneActivity.class);
            classification.putExtra("from", FROM_CLASSIFICATION);
            startActivity(classification);
            break;
        case R.id.ranking:
            Intent ranking = new Intent(this, UnicomRingtoneActivity.class);
            ranking.putExtra("from", FROM_RANKING);
            startActivity(ranking);
            break;
        default:
            break;
        }
    }

    /**
     * Rebuilds the dots for the new slot count and selects the dot for the gallery's current
     * position. Example: position 1073741820 with 4 slots selects dot 0.
     */
    private void resetSpreadMark(int count) {
        mSpreadMark.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < count; i++) {
            ImageView view = new ImageView(mContext);
            view.setImageResource(R.drawable.spread_mark_selector);
            view.setPadding((int) (2 * density), 0, (int) (2 * density), 0);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            mSpreadMark.addView(view, i);
        }
        mSpreadMark.setCurrentTab(mGallery.getSelectedItemPosition() % count);
    }

    /**
     * Hands mActionUrl to an ACTION_VIEW intent, so the system picks the app that opens it.
     */
    private void startIE(SpreadBannerInfo sbi) {
        Intent netIntent = new Intent(Intent.ACTION_VIEW);
        netIntent.setData(Uri.parse(sbi.mActionUrl));
        startActivity(netIntent);
    }

    /**
     * The local image path is sent under the "bitmap" key, together with the banner id and name.
     */
    private void startSpreadActivity(SpreadBannerInfo sbi) {
        Intent intent = new Intent(this, UnicomSpreadActivity.class);
        intent.putExtra("bannerId", sbi.mBannerId);
        intent.putExtra("bitmap", sbi.mImagePath);
        intent.putExtra("bannerName", sbi.mBannerName);
        startActivity(intent);
    }

    /**
     * Sends the banner count under "size". Each banner then goes under its index as a string key
     * ("0", "1" and so on) as the array: id, image path, name, action type, action URL.
     */
    private void startSpecialTopic(ArrayList<SpreadBannerInfo> bannerInfos) {
        Intent topic = new Intent(this, SpecialTopicActivity.class);
        topic.putExtra("type", "unicom");
        topic.putExtra("size", bannerInfos.size());
        for (int i = 0; i < bannerInfos.size(); i++) {
            SpreadBannerInfo info = bannerInfos.get(i);
            topic.putExtra(i + "", new String[] { info.mBannerId,
                    info.mImagePath, info.mBannerName, info.mActionType,
                    info.mActionUrl });
        }
        startActivity(topic);
    }

    /**
     * Downloads the images one by one off the main thread, keeping the response order. Entries
     * whose download returns null are still added, so positions match the server list. The
     * finished list is posted as message 0 so mHandler builds the views on the main thread.
     */
    private void getBitmapFromHttp() {
        new Thread() {
            public void run() {
                ArrayList<SpreadBannerInfo> bannerInfos = new ArrayList<SpreadBannerInfo>();
                for (int i = 0; i < mSpreadInfoList.size(); i++) {
                    RingJSONResponse result = mSpreadInfoList.get(i);
                    String path = DownloadBitmapUtils.getBitmapFromHttp(
                            UnicomRingtoneActivity.this, result.mImageUrl);
                    if (path == null) {
                        Log.i(TAG, "bitmap is null");
                    }
                    SpreadBannerInfo info = new SpreadBannerInfo();
                    info.mBannerId = result.mRingId;
                    info.mImagePath = path;
                    info.mBannerName = result.mRingName;
                    info.mActionType = result.mActionType;
                    info.mActionUrl = result.mActionUrl;
                    bannerInfos.add(info);
                }
                Message message = mHandler.obtainMessage(0);
                message.obj = bannerInfos;
                message.sendToTarget();
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only default mode assigns mGallery in this class, so only that mode shows the search and
        // ordered-ring menu.
        if (mGallery != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.online_bell, menu);

        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.search:
            Intent search = new Intent(this, UnicomSearchActivity.class);
            startActivity(search);
            break;
        case R.id.online_bell:
            // Without a saved login, the login screen opens with go2OrderList true. Otherwise the
            // ordered list opens with the stored auto number.
            if (SharedPreferenceUtils.isNeedLogin(mContext)) {
                Intent login = new Intent(this, UnicomLoginActivity.class);
                login.putExtra("go2OrderList", true);
                startActivity(login);
            } else {
                Intent intent = new Intent(this,
                        UnicomPrelistenOrderedActivity.class);
                intent.putExtra("number",
                        SharedPreferenceUtils.getAutoNumber(mContext));
                startActivity(intent);
            }
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the stored auto number into the message's %s. The neutral button leads to login. The
     * positive button shows a progress dialog and sends the open request, whose reply goes to
     * onOpenUnicomNoVerifycodeComplete.
     */
    private void showOpenUnicomVipDialog() {
        AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(this);
        String autoNumber = SharedPreferenceUtils.getAutoNumber(mContext);
        builder.setTitle(R.string.unicom_open_prompt_title);
        builder.setMessage(getString(R.string.unicom_open_prompt_message)
                .replace("%s", autoNumber));
        builder.setNeutralButton(R.string.unicom_logout,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startUnicomLoginActivity();
                    }
                });
        builder.setPositiveButton(R.string.unicom_open_immediately,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            mOpeningUnicomDialog = new AmigoProgressDialog(
                                    UnicomRingtoneActivity.this);
                            // The dialog cannot be cancelled by the user. It stays up until
                            // onOpenUnicomNoVerifycodeComplete dismisses it, or the request
                            // fails to start.
                            mOpeningUnicomDialog.setCancelable(false);
                            mOpeningUnicomDialog
                                    .setCanceledOnTouchOutside(false);
                            mOpeningUnicomDialog
                                    .setMessage(getString(R.string.unicom_openning));
                            mOpeningUnicomDialog.show();
                            mAsyncHandler.startUnicomOpenNoVerifyCode(
                                    TOKEN_UNICOM_OPEN_NO_VERIFYCODE,
                                    mServerUrl, autoNumber);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            if (mOpeningUnicomDialog != null) {
                                mOpeningUnicomDialog.dismiss();
                            }
                        }
                    }
                });
        AmigoAlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the active adapter's current ring to login, with go2OrderList false so the login flow
     * knows it started from a ring.
     */
    private void startUnicomLoginActivity() {
        Intent intent;
        RingJSONResponse ringInfo;
        intent = new Intent(this, UnicomLoginActivity.class);
        if (FROM_CLASSIFICATION.equals(mFrom)) {
            ringInfo = getCurPageAdapter().mCurrentRingInfo;
        } else {
            ringInfo = mAdapter.mCurrentRingInfo;
        }
        intent.putExtra("go2OrderList", false);
        intent.putExtra("ringId", ringInfo.mRingId);
        intent.putExtra("songName", ringInfo.mRingName);
        intent.putExtra("singerName", ringInfo.mSingerName);
        startActivity(intent);
    }

    /**
     * The ring and the auto number both come from the active adapter: the current page in
     * classification mode, otherwise mAdapter.
     */
    private void startUnicomOrderActivity() {
        Intent orderIntent;
        RingJSONResponse ringInfo;
        String number;
        orderIntent = new Intent(this, UnicomOrderActivity.class);
        if (FROM_CLASSIFICATION.equals(mFrom)) {
            UnicomRingtoneAdapter curPageAdapter = getCurPageAdapter();
            ringInfo = curPageAdapter.mCurrentRingInfo;
            number = curPageAdapter.mAutoNumber;
        } else {
            ringInfo = mAdapter.mCurrentRingInfo;
            number = mAdapter.mAutoNumber;
        }
        orderIntent.putExtra("ringId", ringInfo.mRingId);
        orderIntent.putExtra("songName", ringInfo.mRingName);
        orderIntent.putExtra("singerName", ringInfo.mSingerName);
        orderIntent.putExtra("number", number);
        startActivity(orderIntent);
    }

    private void showToast(int id) {
        Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
    }

    /**
     * Links the list's scrolling to the banner header. The list supplies its scroll offset, and
     * the header moves up by that amount; getHeaderOffset reports the banner's current height to
     * the list.
     */
    class HeadScroll implements AutoRefreshListView.IHeadScroll {

        @Override
        public void setYOffset(float offset) {
            mHeaderLayout.setY(-offset);
        }

        @Override
        public int getHeaderOffset() {
            return mBanner.getHeight();
        }

    }
}
