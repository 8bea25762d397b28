/*
 * Shows the CMCC ringtone home screen: a banner gallery of promoted items sits above a recommended
 * ringtone list, with buttons that open the classification and ranking screens. onCreate installs
 * a CmccAsyncHandler as mAsyncHandler. initLayout then fills the gallery with placeholder covers
 * and requests banner info. When that info arrives with code "200" and enough entries,
 * getBitmapFromHttp downloads each image on a background thread and posts message 0 to mHandler,
 * which rebuilds the gallery. Prelisten requests go through the same handler, whose completion
 * callback starts MediaPlayerManager playback only for the newest request. HeadScroll lets the
 * list slide the header layout as it scrolls.
 */
package com.obtatec.ringtone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.Toast;

import com.obtatec.ringtone.bean.SpreadBannerInfo;
import com.obtatec.ringtone.cmcc.AsyncHandler;
import com.obtatec.ringtone.cmcc.CmccCrbtResponse;
import com.obtatec.ringtone.cmcc.CmccEnvInterfaceUtil;
import com.obtatec.ringtone.cmcc.CrbtResponseCommon;
import com.obtatec.ringtone.cmcc.RingJSONResponse;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.topic.SpecialTopicActivity;
import com.obtatec.ringtone.unicom.UnicomRingJSONResponse;
import com.obtatec.ringtone.utils.DownloadBitmapUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmccRingtoneActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "CmccRingtoneActivityTag";
	private CmccRingtoneAdapter mAdapter;
	private ImageView mClassView;
	private ImageView mRankView;//分类和排行view
	private LinearLayout mHeaderLayout;
	private LinearLayout mBanner;//放置分类排行的view
	private AutoRefreshListView mListView;
	private SpreadAdapter mSpreadAdapter;
	private ArrayList<RingJSONResponse> mSpreadInfoList;
	private TabWidget mSpreadMark;
	 
	/**
	 * Runs on the thread that created the activity, so banner views are built there from the list
	 * that getBitmapFromHttp posts; only what == 0 is acted on.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				final ArrayList<SpreadBannerInfo> bannerInfos = (ArrayList<SpreadBannerInfo>) msg.obj;
				ArrayList<ImageView> images  = new ArrayList<ImageView>();
				// Three banners are shown, or four when more than three exist. For example, with
				// five banners spreadSize is 4: slots 0 to 2 show their own images and slot 3
				// shows the "more" cover.
				int spreadSize = 3;
				if (bannerInfos.size() > 3) {
					spreadSize = 4;
				}
				for (int i = 0;i<spreadSize;i++) {
					SpreadBannerInfo spreadBannerInfo= bannerInfos.get(i);
					ImageView image  = new ImageView(mContext);
					Gallery.LayoutParams param = new Gallery.LayoutParams(mSpreadImageWidth, mSpreadImageHeight);
					image.setLayoutParams(param);
					image.setScaleType(ImageView.ScaleType.FIT_XY);
					Bitmap bitmap = BitmapFactory.decodeFile(spreadBannerInfo.mImagePath);
					// A failed download or decode leaves bitmap null, so the default cover wins
					// even in the fourth slot.
					if(bitmap == null){
						image.setImageResource(R.drawable.default_spread_cover);
					}else{
						// 有第四项时显示"更多"封面
						if (spreadSize == 4 && i == 3) {
							image.setImageResource(R.drawable.more_spread_cover);
						}else {
							image.setImageBitmap(bitmap);
						}
					}
					images.add(image);
				}
				mSpreadAdapter.setData(images, spreadSize);
				mSpreadAdapter.notifyDataSetChanged();
				// The listener is replaced on every update so it holds the newest bannerInfos. The
				// item id is used as the banner index: id 3 opens the special-topic screen with
				// all banners, action type "0" opens the in-app spread screen, "1" opens the URL
				// in a browser, and any other type does nothing.
				mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Log.i(TAG, "id=" + id);
						if (id == 3L) {
							startSpecialTopic(bannerInfos);
						}else {
							SpreadBannerInfo sbi = bannerInfos.get((int)id);
							String actionType = sbi.mActionType;
							if ("0".equals(actionType)) {
								startSpreadActivity(sbi);
							}else if ("1".equals(actionType)) {
								startIE(sbi);
							}
						}
					}
				});
				// The indicator dots are rebuilt to match the new banner count.
				resetSpreadMark(spreadSize);
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Pairs overlapping prelisten requests with their completions through a queue of adapters.
	 */
	public class CmccAsyncHandler extends AsyncHandler {
		
		ArrayList<CmccRingtoneAdapter> mPrelistenList = new ArrayList<CmccRingtoneAdapter>();
		public CmccAsyncHandler(Context context) {
			super(context);
		}
		
		@Override
		public void startPrelisten(int token, String uri, String imsi,
				String ringId) {
			//每次监听列表头部试听的时候都会把adapter压入队列
			super.startPrelisten(token, uri, imsi, ringId);
			// Each request pushes one entry, and onPrelistenComplete removes one per completion.
			mPrelistenList.add(mAdapter);
		}
		
		@Override
		protected void onGetSpreadInfoComplete(int token, UnicomRingJSONResponse response) {
			super.onGetSpreadInfoComplete(token, response);
			if(response != null){
				String resCode = response.mResultCode;
				if("200".equals(resCode)){
					// A null or non-numeric mTotalCount makes parseInt throw here.
					int totalCount = Integer.parseInt(response.mTotalCount);
					// Below SPREAD_COUNT_MIN, the placeholder covers set in initLayout stay in
					// place.
					if(totalCount >= SPREAD_COUNT_MIN){
						mSpreadInfoList = (ArrayList<RingJSONResponse>) response.mRingList;
						if(mSpreadInfoList != null){
							getBitmapFromHttp();
						}
					}
				}
			}
		}
		
		@Override
		protected void onListByChartComplete(int token, List response) {
			super.onListByChartComplete(token, response);
			switch (token) {
			case TOKEN_CMCC_LIST_BY_CHART:
				if (response == null) {
					Log.i(TAG, "onListByChartComplete,response == null");
				}
				// A null response is still passed on; append decides what to do with it.
				mAdapter.append(response);
				break;
			default:
				break;
			}
		}
		
		@Override
		protected void onPrelistenComplete(int token, CrbtResponseCommon response) {
			// With two quick requests, the first completion removes one entry and returns because
			// one is left. The second removes the last entry and carries on, so only the newest
			// request plays.
			if (mPrelistenList.size() > 0) {
				mPrelistenList.remove(0);
				if (mPrelistenList.size() > 0) {
					//由于adapter压入队列时候都是重设adapter的值，所以应该取得最往后的adapter，
					//只有当队列为空时候才能走下面的逻辑 
					return;
				}
			}
			MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mContext);
			// A null response counts as a network failure: it logs a CrbtPlayFail event, sets the
			// player idle and shows a toast.
			if (response == null) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("error", "network error");
				map.put("link", "null");
				map.put("songid", -1);
				YoujuStatisticsUtils.onEvent(mContext,"CrbtPlayFail",null,map);
				mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
				Toast.makeText(mContext, R.string.network_error_prelisten_fail, Toast.LENGTH_SHORT).show();
			} else {
				switch (token) {
				case TOKEN_CMCC_RING_PRELISTEN:
					CmccCrbtResponse.CrbtPrelistenResponse prelistenRes = (CmccCrbtResponse.CrbtPrelistenResponse) response;
					// An empty or missing stream URL, or result code "999002", counts as ring not
					// found.
					if (prelistenRes.getStreamUrl() == null 
							|| prelistenRes.getStreamUrl().isEmpty()
							|| "999002".equals(prelistenRes.getResCode())) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("error", "ring not found");
						if (prelistenRes.getStreamUrl() != null) {
							map.put("link", prelistenRes.getStreamUrl());
						}
						map.put("songid", -1);
						map.put("source_sub", CMCC_RECOMMEND_NEW_ID);
						YoujuStatisticsUtils.onEvent(mContext,"CrbtPlayFail",null,map);
						Toast.makeText(mContext, R.string.song_not_found, Toast.LENGTH_SHORT).show();
						mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
					} else {
						// If the user stopped playback, or the activity paused while the request
						// was pending, the player is left idle instead of starting.
						if(mAdapter.isAlreadyStop){
							mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
							Log.i(TAG, "onprelisten complement   already stop");
							break;
						}
						mAdapter.mPrelistenResponse = prelistenRes;
						if (!mediaMgr.isInitialised()) {
							mediaMgr.initialise();
						}
						if(isPause){
							mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
							break;
						}
						
						// The adapter is registered before startPlay so it receives every status
						// change of this stream.
						mediaMgr.registerMediaStatusListener(mAdapter);
						mediaMgr.startPlay(prelistenRes.getStreamUrl());
					}
					break;
				default:
					break;
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setTitle(R.string.cmcc_ringtone_text);
		CmccEnvInterfaceUtil.initCMCCEnv(this, false);
		setContentView(R.layout.unicom_ringtone_activity);
		// mAsyncHandler must be set before initLayout, which calls getSpreadInfo on it.
		mAsyncHandler = new CmccAsyncHandler(this);
		initLayout();
		YoujuStatisticsUtils.postOrderEvent(mContext,"enterCMCCRing");
	}
	
	@Override
	public void refreshView() {
		super.refreshView();
		// The first call only sets the flag; later calls update the footer state.
		if (isNeedRefresh) {
			mListView.updateFootViewState(false);
		} else {
			isNeedRefresh = true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clears the list's current item when the screen leaves the foreground.
		mAdapter.resetCurItem();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		YoujuStatisticsUtils.onEvent(mContext,"UseCrbt",null,null);
	}
	
	private void initLayout(){
		mClassView = (ImageView) findViewById(R.id.classification);
		mRankView = (ImageView) findViewById(R.id.ranking);
		mHeaderLayout = (LinearLayout) findViewById(R.id.header_layout);
		mBanner = (LinearLayout) findViewById(R.id.banner);
		mListView = (AutoRefreshListView) findViewById(R.id.recommend_list);
		
		mClassView.setOnClickListener(this);
		mRankView.setOnClickListener(this);
		// An empty listener makes the header clickable, so taps on its blank areas stop there.
		mHeaderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// 滑动图片
		mGallery = (Gallery) findViewById(R.id.spread_gallery);
		ArrayList<ImageView> views = new ArrayList<ImageView>();
		for(int i=0; i<SPREAD_COUNT_MIN; i++){
			ImageView view = new ImageView(mContext);
			view.setImageResource(R.drawable.default_spread_cover);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setLayoutParams(new Gallery.LayoutParams(mSpreadImageWidth, mSpreadImageHeight));
			views.add(view);
		}
		
		mSpreadAdapter = new SpreadAdapter(views, SPREAD_COUNT_MIN);
		mGallery.setAdapter(mSpreadAdapter);
		// Starts near the middle of the int range so the gallery can scroll both ways. The start
		// is rounded down to a multiple of SPREAD_COUNT_MIN so that position modulo the count is
		// 0, which matches the dot chosen in resetSpreadMark.
		mGallery.setSelection(Integer.MAX_VALUE/2 - (Integer.MAX_VALUE/2)%SPREAD_COUNT_MIN);
		mAsyncHandler.getSpreadInfo(TOKEN_CMCC_GET_SPREAD_INFO, mServerUrl, 
				"1", "560*320");
		mSpreadMark = (TabWidget) findViewById(R.id.spread_mark);
		resetSpreadMark(SPREAD_COUNT_MIN);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				// The item id doubles as the indicator tab index.
				mSpreadMark.setCurrentTab((int)id);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		mAdapter = new CmccRingtoneAdapter(this, mListView,1);
		mAdapter.mSubChartId = CMCC_RECOMMEND_NEW_ID;
		// An empty 232dp header reserves room at the top of the list for the header layout that
		// HeadScroll moves over it.
		View view = new View(mContext);
		AbsListView.LayoutParams param = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,dp2px(232, this));
		view.setLayoutParams(param);
		mListView.addHeaderView(view);
		mListView.setFooterView(createFooterView());
		mListView.bindContentAdapter(mAdapter);
		mListView.setIHeadScroll(new HeadScroll());
		mAdapter.initialise();
	}
	
	class HeadScroll implements AutoRefreshListView.IHeadScroll {
		@Override
		public void setYOffset(float offset) {
			// Moves the header up by the list's scroll offset; getHeaderOffset gives the list the
			// banner height.
			mHeaderLayout.setY(-offset);
		}

		@Override
		public int getHeaderOffset() {
			return mBanner.getHeight();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only once initLayout has set up the gallery.
		if (mGallery != null) {
			getMenuInflater().inflate(R.menu.online_bell, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.search:
			Intent search = new Intent(this, CmccSearchActivity.class);
			startActivity(search);
			break;
		case R.id.online_bell:
			startActivity(CmccPrelistenOrderedActivity.class);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.classification:
			startActivity(CmccClassificationActivity.class);
			break;
		case R.id.ranking:
			startActivity(CmccRankingActivity.class);
			break;
		}
	}
	
	/**
	 * 处理Gallery左右滑动
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Auto-sliding starts when the window attaches and its callback is removed on detach, so
		// it never runs on a detached window.
		mGalleryAutoSlideHandler.postDelayed(mGalleryAutoSlide,
				GALLERY_AUTO_SLIDE_SPACE);
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mGalleryAutoSlideHandler.removeCallbacks(mGalleryAutoSlide);
	}
	
	private void startActivity(Class clazz) {
		Intent intent = new Intent(this, clazz);
		startActivity(intent);
	}
	
	private void resetSpreadMark(int count) {
		mSpreadMark.removeAllViews();

		float density = this.getResources().getDisplayMetrics().density;
		for (int i = 0; i < count; i++) {
			ImageView view = new ImageView(mContext);
			view.setImageResource(R.drawable.spread_mark_selector);
			view.setPadding((int)(2 * density), 0, (int)(2 * density), 0);
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			view.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			mSpreadMark.addView(view, i);
		}
		// The selected position modulo count picks the active dot, so count must be above zero.
		mSpreadMark.setCurrentTab(mGallery.getSelectedItemPosition() % count);
	}
	
	private void startIE(SpreadBannerInfo sbi){
		Intent netIntent = new Intent(Intent.ACTION_VIEW);
		netIntent.setData(Uri.parse(sbi.mActionUrl));
		startActivity(netIntent);
	}
	
	private void startSpreadActivity(SpreadBannerInfo sbi) {
		Intent intent = new Intent(this, CmccSpreadActivity.class);
		intent.putExtra("bannerId", sbi.mBannerId);
		// The "bitmap" extra carries the local image path, not bitmap data.
		intent.putExtra("bitmap", sbi.mImagePath);
		intent.putExtra("bannerName", sbi.mBannerName);
		startActivity(intent);
	}
	
	private void startSpecialTopic(ArrayList<SpreadBannerInfo> bannerInfos) {
		Intent topic = new Intent(this, SpecialTopicActivity.class);
		topic.putExtra("type", "cmcc");
		topic.putExtra("size", bannerInfos.size());
		for (int i = 0; i < bannerInfos.size(); i++) {
			SpreadBannerInfo info = bannerInfos.get(i);
			// Each banner travels as a five-string array keyed by its index as a string, with the
			// total stored under "size".
			String[] src = new String[] { info.mBannerId, info.mImagePath, info.mBannerName,
					info.mActionType, info.mActionUrl };
			topic.putExtra("" + i, src);
		}
		startActivity(topic);
	}
	
	private void getBitmapFromHttp(){
		new Thread(){
			@Override
			public void run() {
				ArrayList<SpreadBannerInfo> bannerInfos = new ArrayList<SpreadBannerInfo>();
				// Downloads run one after another off the main thread. A null path is kept so that
				// each entry's index still matches mSpreadInfoList.
				for(int i = 0;i < mSpreadInfoList.size();i++){
					RingJSONResponse result = mSpreadInfoList.get(i);
					String path = DownloadBitmapUtils.getBitmapFromHttp(CmccRingtoneActivity.this,
							result.mImageUrl);
					if(path == null){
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

				// Sending through mHandler moves view building back to the main thread.
				Message message = mHandler.obtainMessage(0);
				message.obj = bannerInfos;
				message.sendToTarget();
			}
		}.start();
	}
}
