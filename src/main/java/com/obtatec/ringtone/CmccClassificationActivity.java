/*
 * Shows CMCC ringtone categories as a row of tag buttons above a ViewPager with one list page per
 * tag, both built from tags_cmcc.xml in initView. Clicking a tag or swiping selects a page.
 * onPageSelected then slides the indicator, scrolls the tag row, moves the highlight and, when the
 * page has no adapter or an empty one while online, creates a CmccRingtoneAdapter for that
 * category. Only page 0 is set up at start. The nested async handler keeps queues of asking
 * adapters to route tag list and prelisten results.
 */
package com.obtatec.ringtone;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.cmcc.AsyncHandler;
import com.obtatec.ringtone.cmcc.CmccCrbtResponse;
import com.obtatec.ringtone.cmcc.CrbtResponseCommon;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.utils.NetworkUtils;
import com.obtatec.ringtone.utils.XmlHelper;
import com.obtatec.ringtone.utils.XmlHelper.TagInfo;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmccClassificationActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = "CmccClassificationActivityTag";

    /**
     * Holds mTagLayout; snapToSelected scrolls it so the selected tag comes into view.
     */
    private HorizontalScrollView mScrollView;
    private LinearLayout mTagLayout;
    /**
     * Thin bar under the tags, sized in initView and slid by a TranslateAnimation in
     * snapToSelected.
     */
    private ImageView mIndicator;
    private ViewPager mViewPager;
    /**
     * One bell_list_layout page per tag child; getPage and getCurPage read pages back from it by
     * index.
     */
    private TagViewAdapter mPagerAdapter;
    
    /**
     * Bundle key for mCurTagViewIndex, written in onSaveInstanceState and read in
     * onRestoreInstanceState.
     */
    private static final String POSITION_INDICATOR = "position_indicator";

    // 记录前一个位置
    private float mPrePos = 0;
    // 新位置
    private float mNewPos = 0;

    // 背景移动动画
    private Animation mAnimation;
    
    /**
     * Screen width in pixels, read once in onCreate and used to centre a tag in the scroller.
     */
    private int mWindowWidth;
    
    /**
     * Category id of the first tag; each page's id is this plus its entry in mTagIdOffsets.
     */
    private static final int CMCC_CLASSIFICATION_ID_FROM = 2;
    
    /**
     * Index of the highlighted tag; updateScrollerDisplay clears this one before moving it, and it
     * survives recreation through the saved state.
     */
    private int mCurTagViewIndex = 0;
    
    /**
     * Maps page position to a category offset. The tag id used is mTagIdOffsets[position] +
     * CMCC_CLASSIFICATION_ID_FROM, e.g. position 1 gives 2 + 2 = 4. The length must cover every
     * tag, or onPageSelected goes out of bounds.
     */
    private int[] mTagIdOffsets = {0, 2, 3, 4, 7, 6, 5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(R.string.classification_title);
        setContentView(R.layout.cmcc_classification_activity);

        // mAsyncHandler is not declared here; setting it to this subclass routes list and
        // prelisten callbacks through the queues below.
        mAsyncHandler = new CmccClassificationAsyncHandler(mContext);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWindowWidth = wm.getDefaultDisplay().getWidth();
        initView();
    }
    
    /**
     * Keeps the asking page's adapter for each pending prelisten request so that only the result
     * of the newest request is played, on its page, and for each pending tag list request so that
     * its page gets the result.
     */
    class CmccClassificationAsyncHandler extends AsyncHandler {
    	/**
    	 * Pending prelisten requests in the order sent, each held as the adapter of the page shown
    	 * when it was sent.
    	 */
    	ArrayList<CmccRingtoneAdapter> mPrelistenList = new ArrayList<CmccRingtoneAdapter>();
    	/**
    	 * Pending tag list requests in the order sent; the head is paired with the next tag list
    	 * result.
    	 */
    	ArrayList<CmccRingtoneAdapter> mListByTagList = new ArrayList<CmccRingtoneAdapter>();
        
        public CmccClassificationAsyncHandler(Context context) {
            super(context);
        }
        
        @Override
        public void startPrelisten(int token, String serviceUrl, String imsi, String ringId) {
        	super.startPrelisten(token, serviceUrl, imsi, ringId);
        	// The entry is the asking page's adapter; it is removed when a result arrives.
        	mPrelistenList.add(getCurPageAdapter());
        }
        
        @Override
        public void startListByTag(int token, String serverUri, int pageIndex, String tagId) {
        	super.startListByTag(token, serverUri, pageIndex, tagId);
        	// The shown page asks for its list; results come back in the order asked.
        	mListByTagList.add(getCurPageAdapter());
        }
        
        @Override
        protected void onListByTagComplete(int token, List response) {
            // The base handler runs first. The queue head is removed for each token 201 result, so
            // one list result must arrive for each startListByTag call; other tokens leave the
            // queue unchanged.
            super.onListByTagComplete(token, response);
            switch (token) {
                // Token 201 is a tag list result. It is appended to the adapter of the page that
                // asked for it, even when it is null, although another page may be shown by now.
                case TOKEN_CMCC_LIST_BY_TAG:
                    if (response == null) {
                        Log.i(TAG, "TOKEN_CMCC_LIST_BY_TAG,response == null");
                    }
                    mListByTagList.remove(0).append(response);
                    break;
            }
        }
        
        @Override
        protected void onPrelistenComplete(int token, CrbtResponseCommon response) {
        	// Each result removes one entry. If entries remain, a newer request is still pending
        	// and this result is dropped. With an empty list the result is always handled, for the
        	// page shown; otherwise for the page that asked, which another page may have replaced.
        	CmccRingtoneAdapter prelistenAdapter = getCurPageAdapter();
        	// Example: two quick taps send requests A and B, so the list holds two entries; A's
        	// result removes one, finds one left and returns; B's result removes the last and
        	// plays on B's page.
        	if(mPrelistenList.size()>0) {
        		prelistenAdapter = mPrelistenList.remove(0);
        		if(mPrelistenList.size()>0) {
        			//还有后续的试听请求,忽略本次结果
        			return;
        		}
        	}
        	
        	switch (token) {
        	case TOKEN_CMCC_RING_PRELISTEN:
        		MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mContext);
        		//如果Activity已经stop,但是适配器还未释放掉,这种情况下,Activity的isPause为true,但是适配器的isAlreadyStop不为true
        		CmccCrbtResponse.CrbtPrelistenResponse prelistenRes = (CmccCrbtResponse.CrbtPrelistenResponse) response;
        		// A missing response or stream URL ends here with the player set back to idle;
        		// only a null response or result code 999002 gives a toast and a CrbtPlayFail
        		// event, other codes end quietly.
        		if (prelistenRes == null || prelistenRes.getStreamUrl() == null) {
                    if (prelistenRes == null) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("error", "network error");
                        map.put("link", "null");
                        map.put("songid", -1);
                        YoujuStatisticsUtils.onEvent(mContext,
                                "CrbtPlayFail", null, map);
                        Toast.makeText(mContext, R.string.song_not_found, Toast.LENGTH_SHORT).show();
                    }

                    if (prelistenRes != null && "999002".equals(prelistenRes.getResCode())) {
                    	Map<String, Object> map = new HashMap<String, Object>();
                        map.put("error", "ring not found");
                        if (prelistenRes.getStreamUrl() != null) {
                            map.put("link", prelistenRes.getStreamUrl());
                        }
                        map.put("songid", -1);
                        // source records the asking page's category id.
                        map.put("source", prelistenAdapter.getTagId());
                        YoujuStatisticsUtils.onEvent(mContext,
                                "CrbtPlayFail", null, map);
                        Toast.makeText(mContext, R.string.song_not_found, Toast.LENGTH_SHORT).show();
                    }
                    mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
                    return;
                }
        		// This check comes after the failure branch, so a stopped adapter still gets its
        		// error toast but never starts playback.
        		if(prelistenAdapter.isAlreadyStop) {
          		   Log.i(TAG, "onprelisten complement   already stop");
          		   return ;
          		}
        		// The adapter keeps the response before the pause check, so it holds the latest
        		// result even when playback is skipped.
        		prelistenAdapter.mPrelistenResponse = prelistenRes;
            	if (!mediaMgr.isInitialised()) {
                    mediaMgr.initialise();
                }
                // isPause is not set here; when it is true the response is kept but the player is
                // left idle.
                if (isPause) {
                    mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
                    return;
                }
                // The asking adapter is registered as the player's status listener just before
                // play, so its page follows the play state.
                mediaMgr.registerMediaStatusListener(prelistenAdapter);
                mediaMgr.startPlay(prelistenRes.getStreamUrl());
        	}
        }
    }

    @Override
    public void refreshView() {
        // The first call only sets isNeedRefresh; later calls pass false to the shown list's
        // updateFootViewState.
        super.refreshView();
        // do not refresh the listview when the first enter the activity
        if (isNeedRefresh) {
            getCurListView().updateFootViewState(false);
        } else {
            isNeedRefresh = true;
        }
    }

    /**
     * Must run after setContentView, since it looks views up; the scroller is filled before the
     * pager because fillTagContentPager makes one page per tag child.
     */
    private void initView() {
        mScrollView = (HorizontalScrollView) findViewById(R.id.tag_scroller);
        mTagLayout = (LinearLayout) findViewById(R.id.tag_list);
        mIndicator = (ImageView) findViewById(R.id.tag_indicator);
        mViewPager = (ViewPager) findViewById(R.id.tag_content_pager);

        mViewPager.setOnPageChangeListener(this);
        
        ArrayList<TagInfo> tagList = new ArrayList<TagInfo>();
        XmlHelper xmlHelper = new XmlHelper(this);
        xmlHelper.getDefaultFromAsset(tagList, "tags_cmcc.xml");

        // The indicator is 74dp wide and 2dp tall with an 8dp left margin, matching the 8dp left
        // padding of each tag item.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp2px(74, this), dp2px(2, this));
        lp.leftMargin = dp2px(8, this);
        mIndicator.setLayoutParams(lp);

        fillTagScroller(tagList);
        fillTagContentPager();
    }

    /**
     * A tag's index among its siblings is its page index, so setCurrentItem leaves the rest of the
     * switch to onPageSelected when the page changes.
     */
    private final View.OnClickListener mTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // the parent of tagItems is LinearLayout
            ViewGroup parent = (ViewGroup) v.getParent();
            int index = parent.indexOfChild(v);
            mViewPager.setCurrentItem(index);
        }
    };

    /**
     * Each tag item gets 8dp left padding and the last also 8dp right padding; item 0 starts
     * highlighted at alpha 255, the others at 170, matching mCurTagViewIndex 0.
     */
    private void fillTagScroller(ArrayList<TagInfo> tagList) {
        View item = null;
        for (int i = 0; i < tagList.size(); i++) {
            TagInfo tagInfo = tagList.get(i);
            item = mLayoutInflater.inflate(R.layout.tag_item, null);
            ImageView image = (ImageView) item.findViewById(R.id.tag_image);
            image.setAlpha(170);//85%
            image.setImageResource(tagInfo.mIcon);
            TextView text = (TextView) item.findViewById(R.id.tag_title);
            text.setText(tagInfo.mTitle);
            text.setSelected(false);
            if(i == tagList.size()-1) {
            	item.setPadding(dp2px(8, this), 0, dp2px(8, this), 0);
            }else {
            	item.setPadding(dp2px(8, this), 0, 0, 0);
            }
            // The TagInfo is kept as the view tag; the click listener goes by child index instead.
            item.setTag(tagInfo);
            item.setOnClickListener(mTagClickListener);
            if (i == 0) {
                text.setSelected(true);
                image.setAlpha(255);
            }
            mTagLayout.addView(item);
        }
    }

    private void fillTagContentPager() {
        List<View> adapterlist = new ArrayList<View>();
        // Page count follows the tag views added by fillTagScroller.
        int size = mTagLayout.getChildCount();
        for (int i = 0; i < size; i++) {
        	LinearLayout view = (LinearLayout) mLayoutInflater.inflate(R.layout.bell_list_layout, null);
            adapterlist.add(view);
        }
        mPagerAdapter = new TagViewAdapter(adapterlist);
        mViewPager.setAdapter(mPagerAdapter);
        // Page 0 uses the base id 2, the same as mTagIdOffsets[0] + 2.
        initCurContentView(adapterlist.get(0), CMCC_CLASSIFICATION_ID_FROM);
    }

    /**
     * Sets up a page's list: replaces the footer, creates a CmccRingtoneAdapter for tagId, binds
     * it and starts it with initialise. Calling it again on a page replaces its adapter, which
     * onPageSelected does for an empty page while online.
     */
    private void initCurContentView(View item, int tagId) {
        AutoRefreshListView listView = (AutoRefreshListView) item.findViewById(R.id.ring_list);
        // A count of one is taken as a footer left from an earlier setup, and the first child view
        // is removed as that footer before a new one is set.
        if (listView.getCount() == 1) {
            listView.removeFooterView(listView.getChildAt(0));
        }
        View footerView = createFooterView();
        listView.setFooterView(footerView);

        CmccRingtoneAdapter adapter = new CmccRingtoneAdapter(this, listView, tagId);
        listView.bindContentAdapter(adapter);
        adapter.initialise();
    }

    private LinearLayout getCurPage() {
        int index = mViewPager.getCurrentItem();
        // getItem returns the page view TagViewAdapter keeps for that index.
        return (LinearLayout) mPagerAdapter.getItem(index);
    }
    
    
    private AutoRefreshListView getCurListView() {
        return (AutoRefreshListView) getCurPage().findViewById(R.id.ring_list);
    }

    /**
     * Null for a page whose list has no adapter yet, since only page 0 is set up in
     * fillTagContentPager.
     */
    private CmccRingtoneAdapter getCurPageAdapter() {
        return (CmccRingtoneAdapter) getCurListView().getContentAdapter();
    }
    private AutoRefreshListView getListView(int index) {
        return (AutoRefreshListView) getPage(index).findViewById(R.id.ring_list);
    }
    
    private LinearLayout getPage(int index) {
        TagViewAdapter tagViewAdapter = (TagViewAdapter) mViewPager.getAdapter();
        return (LinearLayout) tagViewAdapter.getItem(index);
    }
    
    private CmccRingtoneAdapter getAdapter(int pos) {
        return (CmccRingtoneAdapter) getListView(pos).getContentAdapter();
    }
    
    /**
     * Asks each set-up page's adapter to reset its current item; the null check skips pages never
     * shown.
     */
    public void resetPlayStatus() {
        int count = mTagLayout.getChildCount();
        for (int i=0; i<count; i++) {
            CmccRingtoneAdapter adapter = getAdapter(i);
            if (adapter != null) {
                //这个方法是给不同移动铃音榜使用的
                adapter.resetCurItem();
            }
        }
    }
    
    /**
     * Saves the highlighted tag so recreation can reselect it.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(POSITION_INDICATOR, mCurTagViewIndex);
    }
    
    public void onRestoreInstanceState(Bundle icicle) {
        //存了上一次的值,后面使用这个handler去执行重建时的ui显示
        mCurTagViewIndex = icicle.getInt(POSITION_INDICATOR);
        // This Handler binds to the calling thread's looper, so the restore work runs on a later
        // turn of the main thread rather than inside onRestoreInstanceState.
        Handler restoreHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (mTagLayout != null) {
                    // fillTagScroller highlighted item 0 during onCreate, so it is cleared before
                    // the saved index is highlighted.
                    unhighlightItem(0);
                    highlightItem(mCurTagViewIndex);
                    mViewPager.setCurrentItem(mCurTagViewIndex);
                    snapToSelected(mCurTagViewIndex);
                }
            }
        };
        restoreHandler.sendEmptyMessage(500);
    }
    
    private void unhighlightItem(int position) {
        View preView = mTagLayout.getChildAt(position);
        if (preView != null) {
            ImageView imageview = (ImageView) preView.findViewById(R.id.tag_image); 
            imageview.setAlpha(170);//85%
            TextView textview = (TextView) preView.findViewById(R.id.tag_title);
            textview.setSelected(false);
        }
    }
    
    /**
     * Unlike unhighlightItem there is no null check, so position must be a valid tag index.
     */
    private void highlightItem(int position) {
        View curView = mTagLayout.getChildAt(position);
        ImageView image = (ImageView) curView.findViewById(R.id.tag_image);
        image.setAlpha(255);
        TextView text = (TextView) curView.findViewById(R.id.tag_title);
        text.setSelected(true);
    }
    

    @Override
    public void onPageScrollStateChanged(int arg0) {}

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageSelected(int position) {
        // Example: position 4 reads offset 7, so a page set up here gets tag id 7 + 2 = 9.
        // updateScrollerDisplay must run while mCurTagViewIndex still names the old tag, so it can
        // clear that highlight.
        int tagOffset = mTagIdOffsets[position];
        snapToSelected(position);
        updateScrollerDisplay(position);
        
        CmccRingtoneAdapter adapter = getCurPageAdapter();
        LinearLayout layout = getCurPage();
        // A page with no adapter gets one; a page whose adapter is empty is set up again only when
        // the network is available, so offline it keeps its empty list.
        if(layout != null && adapter == null) {
        	//该page不为空,但是还没来得及去初始化
        	initCurContentView(layout, tagOffset+CMCC_CLASSIFICATION_ID_FROM);
        }else if(adapter.isEmpty() && NetworkUtils.isNetworkAvailable(mContext)) {
        	initCurContentView(layout, tagOffset+CMCC_CLASSIFICATION_ID_FROM);
        }
    }
    
    /**
     * Slides the indicator from the last tag's x to this tag's x, then scrolls the row: position 1
     * scrolls to 0, middle tags are centred, and tag 0 and the last tag scroll to their own x.
     * Example: a 1080px window and a 200px tag at x 900 give an offset of 540 - 100 = 440, so the
     * row scrolls to 460.
     */
    private void snapToSelected(int position) {
        if (position >= 0) {
            View v = mTagLayout.getChildAt(position);
            if (v == null) {
                return;
            }

            int sx = (int) v.getX();
            mNewPos = sx;
            // Pixel values on x, with y fixed at 1; fill-after keeps the indicator at the new x,
            // and mPrePos makes the next slide start there.
            mAnimation = new TranslateAnimation(mPrePos, mNewPos, 1.0f, 1.0f);
            mAnimation.setDuration(500);
            mAnimation.setFillAfter(true);
            mIndicator.startAnimation(mAnimation);
            mPrePos = mNewPos;

            if (position == 1) {
                // 第二项滚动到最左边
                sx = 0;
            } else if (position > 1 && position < mTagLayout.getChildCount() - 1) {
                // 非最后一项，居中显示
                int viewWidth = v.getWidth();
                int centerOffset = mWindowWidth / 2 - viewWidth / 2;
                sx -= centerOffset;
            }
            mScrollView.smoothScrollTo(sx, 0);
        }
    }
    
    /**
     * Does nothing when position is already highlighted, as after a restore that set
     * mCurTagViewIndex first.
     */
    private void updateScrollerDisplay(int position) {
        if(position != mCurTagViewIndex) {
            //取消高亮
            View preView = mTagLayout.getChildAt(mCurTagViewIndex);
            if (preView != null) {
                ImageView imageview = (ImageView) preView.findViewById(R.id.tag_image); 
                imageview.setAlpha(170);//85%
                TextView textview = (TextView) preView.findViewById(R.id.tag_title);
                textview.setSelected(false);
            }
            mCurTagViewIndex = position;
            //设置高亮
            View curView = mTagLayout.getChildAt(position);
            ImageView image = (ImageView) curView.findViewById(R.id.tag_image);
            image.setAlpha(255);
            TextView text = (TextView) curView.findViewById(R.id.tag_title);
            text.setSelected(true);
        }
    }
}
