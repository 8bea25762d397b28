/*
 * Runs a screen that shows one song's ring tone details, streams a preview of it, and sends order,
 * VIP-open or one-key-order requests through an AsyncHandler subclass. Loading is a chain: when
 * the intent lacks details, a prelisten request fetches price, number and stream URL, and its
 * callback starts an open check. The check callback stores mOpened, then a worker thread queries
 * the VIP switch and posts EVENT_OPEN_VIP to mHandler, which fills the detail panel and hides the
 * loading overlay. The order and present panels stay disabled until that chain ends. Playback
 * state comes back through the MediaStatusListener callbacks.
 */
package com.obtatec.ringtone;

import amigoui.app.AmigoActionBar;
import amigoui.app.AmigoActivity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.cmcc.AsyncHandler;
import com.obtatec.ringtone.cmcc.CmccCrbtResponse;
import com.obtatec.ringtone.cmcc.CrbtResponseCommon;
import com.obtatec.ringtone.cmcc.RequestService;
import com.obtatec.ringtone.cmcc.ResponseInfo;
import com.obtatec.ringtone.database.DatabaseHelper;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.media.MediaStatusListener;
import com.obtatec.ringtone.utils.NetworkUtils;
import com.obtatec.ringtone.utils.RingToneUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;
import com.umeng.analytics.MobclickAgent;
import com.youju.statistics.YouJuAgent;

import java.util.HashMap;
import java.util.Map;

public class CmccCrbtOrderActivity extends AmigoActivity implements MediaStatusListener {
	private static final String TAG = "CmccCrbtOrderActivity";
	private static final String RES_SONG_NOT_FOUND = "999002";
	private static final String RES_ALREADY_CUSTOM = "302011";
	private static final String RES_QUERY_NOT_FOUND = "300003";
	private static final String ORDER_FAILED_CODE = "301013";
	private static final String RES_ALREADY_OPEN_VIP_CRBT = "2016";
	private static final String RES_ALREADY_OUT_OF_SERVICE = "2005";
	
	/**
	 * Request tokens passed to the AsyncHandler start methods and handed back to its completion
	 * callbacks; the callbacks here do not branch on them.
	 */
	private static final int MSG_CRBT_CHECK = 100;
	private static final int MSG_CRBT_OPEN = 101;
	private static final int MSG_CRBT_ORDER = 102;
	private static final int MSG_CRBT_PRELISTEN = 103;
	private static final int MSG_OPEN_VIP = 104;
	private static final int MSG_CRBT_ONE_KEY_ORDER = 105;
    private static final int ANIMATION_DURING_TIME = 1000;
	
	private AmigoActionBar mActionBar;
	private Context mContext;
	private String mImsi;
	private String mMusicId;
	private String mSongName;
	private String mSingerName;
	private String mFrom;
	private String mOnlineUrl;
	
	/**
	 * These come from the intent when it has details, or else from the prelisten response;
	 * fillDetails and onMediaStart both read them.
	 */
	private String mValidate;
	private String mNumber;
	private int mPrice;
	
	/**
	 * Set in onCheckComplete. It picks the request in mOrderClickListener and decides whether
	 * fillDetails shows a monthly fee.
	 */
	private boolean mOpened;
	
	private ImageView mPlayStateView;
	private ProgressBar mPlayBufferBar;
	private LinearLayout mLoadingBlock;
	private FrameLayout mLoadLayout;
	private LinearLayout orderLayout;
	private TextView mLoadingTip;
	private TextView mNetworkError;
	private String mServerUrl;
	private LinearLayout mPresentLayout;
	private OrderAsyncHandler mAsyncHandler;
	private RelativeLayout mOrderVipBlock;
	private CheckBox mOrderVipCheckBox;
	
	/**
	 * The what value of messages from queryVipSwitcherState: obj is 1 when the switch is on,
	 * otherwise 0 with the check's monthly price in arg1.
	 */
	private static final int EVENT_OPEN_VIP = 1;
	/**
	 * Written only by mHandler on the main thread, then read by updateVipRelatedUI and passed to
	 * startOneKeyOrder.
	 */
	private boolean isVipActive = false;
	/**
	 * Both stay null until fillDetails assigns them, which is why the checkbox listener checks for
	 * null first.
	 */
	private TextView totalPrice;
	private TextView order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		GnRingtoneApp.getInstance().addActivity(this);
		mContext = getApplicationContext();
		mActionBar = getAmigoActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setLogo(R.drawable.navigation_back);
		mActionBar.setTitle(R.string.order);
		setContentView(R.layout.cmcc_crbt_order_layout);
		// The handler must exist before parseIntent, which starts a request on it straight away.
		mAsyncHandler =new OrderAsyncHandler(mContext);
		mOrderVipBlock = (RelativeLayout) findViewById(R.id.crbt_order_vip_block);
		mOrderVipCheckBox = (CheckBox) findViewById(R.id.crbt_order_checkbox);
		mLoadingTip = (TextView) findViewById(R.id.loading_tip);
		mLoadingBlock = (LinearLayout) findViewById(R.id.load_block);
		mLoadLayout = (FrameLayout) findViewById(R.id.load_layout);
		orderLayout = (LinearLayout) findViewById(R.id.crbt_order_panel);
		mPresentLayout = (LinearLayout) findViewById(R.id.present_layout);
		mNetworkError = (TextView) findViewById(R.id.network_error);
		mNetworkError.setOnClickListener(mNetworkErrorListener);
		// Runs after all view lookups because it ends in showProgressDialog, which touches the
		// loading views and both panels.
		parseIntent(getIntent());
		// Tapping anywhere in the row toggles the checkbox, which in turn fires the listener
		// below.
		mOrderVipBlock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mOrderVipCheckBox.setChecked(!mOrderVipCheckBox.isChecked()); 
			}
		});
		
		mOrderVipCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(order==null||totalPrice==null){
					Log.i(TAG, "onCheckedChanged------order ==null || totalPrice==null");
					return;
				}
				// Ticking the box adds one to the shown total: with mPrice 2, the sum 2+1 is
				// computed before the string join, giving "3" plus the total-price suffix.
				if(isChecked){
					order.setText(R.string.open_and_order);
					totalPrice.setText(mPrice+1+getString(R.string.total_price));
				}else{
					order.setText(R.string.order);
					totalPrice.setText(mPrice+getString(R.string.total_price));
				}
			}
		});
	}

    @Override
    protected void onPause() {
        super.onPause();
        YouJuAgent.onPause(this);
        // Stops any preview when the screen leaves the foreground; the shared player is released
        // only in onDestroy.
        MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mContext);
        if (mediaMgr.isPlaying()) {
            mediaMgr.stopPlay(true);
        }
        if (YoujuStatisticsUtils.UMENG_STATISTICS) {
            MobclickAgent.onPause(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        YouJuAgent.onResume(this);
        if (YoujuStatisticsUtils.UMENG_STATISTICS) {
            MobclickAgent.onResume(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GnRingtoneApp.getInstance().removeActivity(this);
        MediaPlayerManager.getInstance(this).releaseMediaPlayer();
    }

	/**
	 * Without "hasDetails" only identifiers arrive, so a prelisten request must fetch price,
	 * number and URL first; onPrelistenComplete then starts the same open check used here. Either
	 * way the loading overlay shows until the chain ends.
	 */
	private void parseIntent(Intent intent) {
		if (intent != null) {
			mImsi = intent.getStringExtra("imsi");
			mServerUrl = intent.getStringExtra("serverUrl");
			mMusicId = intent.getStringExtra("musicId");
			mSongName = intent.getStringExtra("songName");
			mSingerName = intent.getStringExtra("singerName");
			mFrom = intent.getStringExtra("from");

			boolean hasDetails = intent.getBooleanExtra("hasDetails", false);
			if (hasDetails) {
				mValidate = intent.getStringExtra("validate");
				mNumber = intent.getStringExtra("number");
				mPrice =  intent.getIntExtra("price", 0);
				mOnlineUrl = intent.getStringExtra("url");
				Log.d(TAG, "start open check, mImsi = " + mImsi);
				mAsyncHandler.startCheck(MSG_CRBT_CHECK,mServerUrl,mImsi);
			} else {
			    mAsyncHandler.startPrelisten(MSG_CRBT_PRELISTEN,mServerUrl,mImsi,mMusicId);
			}
			displaySongInfo();

			showProgressDialog();
		}
	}

    /**
     * Rounds to the nearest pixel: at density 2.0, 40 dp gives 40*2+0.5 = 80.5, cast down to 80;
     * at density 1.5, 8 dp gives 12.5, cast to 12.
     */
    private int dp2px(int dp) {
        float scale = this.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

	private void displaySongInfo() {
		TextView song = (TextView) findViewById(R.id.order_song_name);
		TextView singer = (TextView) findViewById(R.id.order_singer_name);
		if (mSongName != null) {
			song.setText(mSongName);
		}

		if (mSingerName != null) {
			singer.setText(mSingerName);
		}
	}

	/**
	 * Called from mHandler once the open check and the VIP query have both answered. It assigns
	 * order and totalPrice and attaches the play, order and present listeners, so those stay inert
	 * before this runs.
	 */
	private void fillDetails(boolean isOpened,final int monthPrice) {
		LinearLayout infoBlock = (LinearLayout) findViewById(R.id.info_block);
		TextView priceRingTone = (TextView) findViewById(R.id.price_ringtone);
		TextView crbtValidate = (TextView) findViewById(R.id.crbt_validate);

		TextView phoneNumber = (TextView) findViewById(R.id.phone_number_text);
		 order = (TextView) findViewById(R.id.to_order);
		final TextView notOpenText = (TextView) findViewById(R.id.not_open_text);
		final LinearLayout crbtPriceBlock = (LinearLayout) findViewById(R.id.crbt_price_block);
		View priceMonthBlock = findViewById(R.id.price_month_layout);
		totalPrice = (TextView) findViewById(R.id.total_price);
		View playState = findViewById(R.id.play_button);
		mPlayStateView = (ImageView) findViewById(R.id.play_state);
		mPlayBufferBar = (ProgressBar) findViewById(R.id.crbt_buffer_progress);

		infoBlock.setVisibility(View.VISIBLE);
		priceRingTone.setText(mPrice + getString(R.string.order_price));
		phoneNumber.setText(getString(R.string.phone_number) + mNumber);
		crbtValidate.setText(mValidate);

		// With the service opened no monthly fee applies, so the total is the song price alone;
		// otherwise the fee is added, so mPrice 2 with monthPrice 6 shows 8.
		if (isOpened) {
			priceMonthBlock.setVisibility(View.GONE);
			totalPrice.setText(mPrice + getString(R.string.total_price));
			order.setText(R.string.order);
		} else {
			priceMonthBlock.setVisibility(View.VISIBLE);
			TextView priceMonth = (TextView) findViewById(R.id.price_month);
			priceMonth.setText(monthPrice + getString(R.string.price_month));
			totalPrice.setText(mPrice + monthPrice + getString(R.string.total_price));
			order.setText(R.string.open_and_order);

            // After a 500 ms delay and over 1000 ms, the not-opened tip slides from 8 dp to 40 dp
            // and fades from 0 to 1, while the price block moves down 40 dp beside it.
            Runnable animationRunnable = new Runnable() {
                @Override
                public void run() {
                    int distance = dp2px(40);
                    AnimatorSet set = new AnimatorSet();
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(notOpenText, "translationY", dp2px(8), distance);
                    ObjectAnimator layoutAnimator = ObjectAnimator.ofFloat(crbtPriceBlock, "translationY", 0, distance);
                    objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    layoutAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    set.playTogether(objectAnimator, ObjectAnimator.ofFloat(notOpenText, "alpha", 0, 1), layoutAnimator);
                    set.setDuration(ANIMATION_DURING_TIME);
                    set.start();
                }
            };
            // This Handler binds to the main looper because fillDetails only runs there, through
            // mHandler.
            new Handler().postDelayed(animationRunnable, 500);
		}
		updateVipRelatedUI(notOpenText);
		playState.setOnClickListener(mPlayClickListener);
		orderLayout.setOnClickListener(mOrderClickListener);
		mPresentLayout.setOnClickListener(mPresentClickListener);
	}

	/**
	 * The VIP checkbox row is made visible only when VIP is active and the mOpened field is true;
	 * not-opened users go through the one-key path instead.
	 */
	private void updateVipRelatedUI(TextView notOpenText) {
		TextView priceMonthHead = (TextView) findViewById(R.id.price_month_head);
		if(isVipActive){
			if(mOpened){
				mOrderVipBlock.setVisibility(View.VISIBLE);
			}
			notOpenText.setText(R.string.crbt_not_open_vip_tip);
			priceMonthHead.setText(R.string.price_month_vip_head);
		}else{
			notOpenText.setText(R.string.crbt_not_open_tip);
			mOrderVipBlock.setVisibility(View.GONE);
			priceMonthHead.setText(R.string.price_month_head);
		}
	}
	
	private void startCmccFriendListActivity() {
		Intent intent = new Intent(mContext, CmccFriendListActivity.class);
		intent.putExtra("imsi", mImsi);
		intent.putExtra("musicId", mMusicId);
		intent.putExtra("songName", mSongName);
		intent.putExtra("singerName", mSingerName);
		intent.putExtra("from", mFrom);
		// Starting an activity from the application context rather than an activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * Shows the small spinner while an order-type request is in flight; each completion callback
	 * hides it first.
	 */
	private void setBufferStatus(boolean status) {
		ProgressBar orderProgress = (ProgressBar) findViewById(R.id.crbt_request_progress);
		orderProgress.setVisibility(status ? View.VISIBLE : View.GONE);
	}

	private class OrderAsyncHandler extends AsyncHandler{

		public OrderAsyncHandler(Context context) {
			super(context);
		}

		@Override
		protected void onOneKeyOrderComplete(int token, CrbtResponseCommon response) {
			setBufferStatus(false);
			if (response == null) {
				Toast.makeText(mContext, R.string.toast_one_key_order_failed, Toast.LENGTH_SHORT).show();
			} else if (!response.requestSuccess() && !"300005".equals(response.getResCode())) {
				Log.i(TAG, "onOneKeyOrderComplete, code=" + response.getResCode());
				Toast.makeText(mContext, R.string.toast_one_key_order_failed, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, R.string.crbt_one_key_order_success, Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * A null response ends the chain with the retryable error text. Otherwise mOpened is
		 * stored before the VIP query, so fillDetails later sees it.
		 */
		protected void onCheckComplete(int token, CrbtResponseCommon response) {
			CmccCrbtResponse.CrbtOpenCheckResponse checkResponse = (CmccCrbtResponse.CrbtOpenCheckResponse) response;
			if (checkResponse == null) {
				Log.d(TAG, "check error");
				updateProgressDialog(false, null);
			} else {
				mOpened = checkResponse.isCrbtOpened();
				final int price = checkResponse.getPrice();
				queryVipSwitcherState(price);
			}
		}

		/**
		 * getLocalServerStatusOfVip returns its result directly, so it runs on a new thread and
		 * hands the answer back through mHandler to the main thread.
		 */
		private void queryVipSwitcherState(final int price) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					int localServerStatusOfVip = RequestService.getInstance(mContext).getLocalServerStatusOfVip(RingToneUtils.getGionServerUrl());
					Message msg = mHandler.obtainMessage(); 
					msg.what = EVENT_OPEN_VIP;
					// Status 1 sends no price because the handler then uses its fixed monthly
					// price; any other status passes the check's price in arg1.
					if(localServerStatusOfVip == 1){
						msg.obj = 1;
					}else{
						msg.obj = 0;
						msg.arg1 = price;
					}
					Log.i(TAG,"localServerStatusOfVip="+localServerStatusOfVip);
					msg.sendToTarget();
				}
			}).start();
		}
		
		protected void onOpenComplete(int token, CrbtResponseCommon response) {
			setBufferStatus(false);
			if (response ==null) {
				Toast.makeText(mContext, R.string.toast_open_failed, Toast.LENGTH_SHORT).show();
			} else if (!response.requestSuccess() && !(response.getResCode().equals("000001"))) {
				Log.i(TAG, "result code=" + response.getResCode());
				Toast.makeText(mContext, R.string.toast_open_failed, Toast.LENGTH_SHORT).show();
			} else {
				mAsyncHandler.startOrder(MSG_CRBT_ORDER,mServerUrl,mImsi, mMusicId);
				Toast.makeText(mContext, R.string.crbt_open_normal_success, Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Code 000000 hands the song order to CmccCrbtOrderService with the imsi and music id;
		 * RES_ALREADY_OPEN_VIP_CRBT orders directly here; every other code shows the open-failed
		 * toast.
		 */
		protected void onOpenVipComplete(int token, ResponseInfo info) {
			setBufferStatus(false);
			if(info==null){
				Toast.makeText(mContext, R.string.toast_order_network_exception, Toast.LENGTH_SHORT).show();
			}else{
				if(info.getResCode()!=null){
					Log.i(TAG, "onOpenVipComplete,resCode="+info.getResCode());
					Log.i(TAG, "onOpenVipComplete,resMsg="+info.getResMsg());
				}
				if("000000".equals(info.getResCode())){//开通vip成功
					Toast.makeText(mContext, R.string.crbt_open_vip_success,Toast.LENGTH_SHORT).show();
					Intent service=new Intent(mContext,CmccCrbtOrderService.class);
					service.putExtra("imsi", mImsi);
					service.putExtra("mMusicId", mMusicId);
					startService(service);
				}else if( RES_ALREADY_OPEN_VIP_CRBT.equals(info.getResCode())){//已开通vip业务，直接预定回铃
					Toast.makeText(mContext, R.string.crbt_already_open,Toast.LENGTH_SHORT).show();
					startOrder(MSG_CRBT_ORDER,mServerUrl, mImsi, mMusicId);
				}else {
					Toast.makeText(mContext, R.string.toast_open_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onOrderComplete(int token, CrbtResponseCommon response) {
			setBufferStatus(false);
			if (response == null) {
				Toast.makeText(mContext, R.string.toast_order_network_exception, Toast.LENGTH_SHORT).show();
			} else if (response.requestSuccess()) {
			    Toast.makeText(mContext, R.string.crbt_order_ringtone_success, Toast.LENGTH_SHORT).show();
			    YoujuStatisticsUtils.postOrderEvent(mContext, "orderCMCCRingSuccess");
			} else if(RES_ALREADY_CUSTOM.equals(response.getResCode())){
				Toast.makeText(mContext, R.string.crbt_already_custom,Toast.LENGTH_SHORT).show();
			}else if(RES_QUERY_NOT_FOUND.equals(response.getResCode())){
				Toast.makeText(mContext, R.string.toast_query_not_found,Toast.LENGTH_SHORT).show();
			}else {
				Log.i(TAG,"resCode="+response.getResCode());
				Toast.makeText(mContext, R.string.toast_order_failed, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPrelistenComplete(int token, CrbtResponseCommon response) {
			CmccCrbtResponse.CrbtPrelistenResponse prelistenRes = (CmccCrbtResponse.CrbtPrelistenResponse) response;
			// A response without a stream URL also counts as failure. Passing the response lets
			// updateProgressDialog detect RES_SONG_NOT_FOUND.
			if(prelistenRes!=null&&prelistenRes.getStreamUrl()!=null){
				mValidate = prelistenRes.getInvalidDate();
				mNumber = prelistenRes.getMobileNum();
				mPrice = prelistenRes.getPrice();
				mOnlineUrl = prelistenRes.getStreamUrl();
				mAsyncHandler.startCheck(MSG_CRBT_CHECK,mServerUrl,mImsi);
			}else{
				Log.d(TAG, "preslisten error");
				updateProgressDialog(false, prelistenRes);
			}
		}
	}

	/**
	 * Constructed with the activity on the main thread, so messages from the worker thread are
	 * handled where views may be changed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case EVENT_OPEN_VIP:
				int vip = (Integer) msg.obj;
				if (vip == 1) {
					isVipActive = true;
					fillDetails(mOpened,6);// fixed monthly price for VIP
				} else {
					isVipActive = false;
					fillDetails(mOpened,msg.arg1);
				}
				// The overlay is hidden only after fillDetails, so the panels are enabled once
				// their listeners are attached.
				updateProgressDialog(true, null);
				break;
			}
		}
	};
	
	/**
	 * Toggles the preview. A started player is stopped; otherwise the stream at mOnlineUrl starts,
	 * this activity registers for status callbacks, and the buffer spinner shows until
	 * onMediaStart or onBufferingEnd. A null URL does nothing.
	 */
	private View.OnClickListener mPlayClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (!NetworkUtils.isNetworkAvailable(mContext)) {
				Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
			} else if(mOnlineUrl!=null){
				MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mContext);
				if (mediaMgr.mediaPlayerStarted()) {
					mediaMgr.stopPlay(true);
				} else {
					if (!mediaMgr.isInitialised()) {
						mediaMgr.initialise();
					}
					mediaMgr.startPlay(mOnlineUrl);
					mediaMgr.registerMediaStatusListener(CmccCrbtOrderActivity.this);
					mPlayStateView.setVisibility(View.GONE);
					mPlayBufferBar.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	private View.OnClickListener mPresentClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			startCmccFriendListActivity();
		}
	};

	private View.OnClickListener mOrderClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// For statistics, the source string is split on colons: "a:b" adds key a with value b,
			// while a string with two or more colons gives more than two parts and adds nothing.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("songid", mMusicId);
			if (mFrom.contains(":")) {
				String[] split = mFrom.split(":");
				if (split.length == 2) {
					map.put(split[0], split[1]);
					Log.i(TAG, split[0] + ":" + split[1]);
				}
			}
			YoujuStatisticsUtils.onEvent(mContext, "SetCrbt", null, map);
			setBufferStatus(true);
			// Opened users open VIP when the box is ticked, or else order the song. Others get a
			// one-key order carrying isVipActive. Each result comes back in the matching callback.
			if(mOpened){
				// if crbt opened, open vip or order crbt
				if(mOrderVipCheckBox.isChecked()){
					mAsyncHandler.openVip(MSG_OPEN_VIP,mServerUrl, mImsi,"3");
				}else{
					mAsyncHandler.startOrder(MSG_CRBT_ORDER,mServerUrl, mImsi, mMusicId);
				}
			}else{
				// if crbt not opened, one-key-order
				mAsyncHandler.startOneKeyOrder(MSG_CRBT_ONE_KEY_ORDER,mServerUrl,mImsi, mMusicId,isVipActive);
			}
			// Confirms only that the request went out; the outcome toasts come from the completion
			// callbacks.
			Toast.makeText(mContext, R.string.toast_order_request_sent, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * A known URL means the prelisten step already succeeded, so only the open check reruns;
	 * otherwise the whole chain restarts.
	 */
	private View.OnClickListener mNetworkErrorListener = new View.OnClickListener() {
		public void onClick(View v) {
			showProgressDialog();
			if (mOnlineUrl != null) {
				mAsyncHandler.startCheck(MSG_CRBT_CHECK, mServerUrl, mImsi);
			} else {
				mAsyncHandler.startPrelisten(MSG_CRBT_PRELISTEN, mServerUrl, mImsi, mMusicId);
			}
		}
	};

	/**
	 * Disables both panels so no order or present starts while data loads; only
	 * updateProgressDialog(true, ...) enables them again.
	 */
	private void showProgressDialog() {
		mLoadLayout.setVisibility(View.VISIBLE);
		mLoadingBlock.setVisibility(View.VISIBLE);
		mLoadingTip.setText(R.string.downloading);
		mNetworkError.setVisibility(View.GONE);

		orderLayout.setEnabled(false);
		mPresentLayout.setEnabled(false);
	}
	
	/**
	 * true ends a successful load; false keeps the overlay with the panels disabled and shows the
	 * error text in place of the loading block.
	 */
	private void updateProgressDialog(boolean hide, CrbtResponseCommon response) {
		if (hide) {
			mLoadLayout.setVisibility(View.GONE);
			orderLayout.setEnabled(true);
			mPresentLayout.setEnabled(true);
		} else {
			boolean songNotFound = false;
			if (response != null) {
				songNotFound = RES_SONG_NOT_FOUND.equals(response.getResCode());
			}
			// A null response or any other failure leaves the error text clickable for retry.
			// RES_SONG_NOT_FOUND replaces the text and disables it.
			mLoadLayout.setVisibility(View.VISIBLE);
			mPresentLayout.setEnabled(false);
			orderLayout.setEnabled(false);
			mNetworkError.setVisibility(View.VISIBLE);
			if (songNotFound) {
				mNetworkError.setText(R.string.song_not_found);
				mNetworkError.setEnabled(false);
				// Reports the missing song, adding its link and id only when they are known.
				Map<String, Object> map =new HashMap<String,Object>();
				map.put("error", "ring not found");
				if(mOnlineUrl!=null){
					map.put("link", mOnlineUrl);
				}
				if(mMusicId!=null){
					map.put("songid",mMusicId);
				}
				map.put("source",9);
				YoujuStatisticsUtils.onEvent(this, "CrbtPlayFail", null, map);
			}

			mLoadingBlock.setVisibility(View.GONE);
		}
	}

	@Override
	public void onMediaStart() {
		// Playback has really started here, so the start event is reported and the buffer spinner
		// gives way to the stop icon.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("songid", mMusicId);
		map.put("source", 9);
		YoujuStatisticsUtils.onEvent(mContext, "CrbtPlayStart", null, map);
		mPlayBufferBar.setVisibility(View.GONE);
		mPlayStateView.setVisibility(View.VISIBLE);
		mPlayStateView.setImageResource(R.drawable.music_status_stop);
        // The preview is recorded in the database on a separate thread; the fields are read when
        // it runs, not when it is created.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.PrelistenInfo info = new DatabaseHelper.PrelistenInfo();
                info.mMusicId = mMusicId;
                info.mSongName = mSongName;
                info.mSingerName = mSingerName;
                info.mUrl = mOnlineUrl;
                info.mValidate = mValidate;
                info.mNumber = mNumber;
                info.mPrice = mPrice;
                info.mRemark = "cmcc";
                info.mSize = "";
                DatabaseHelper.insertRingTone(mContext, info);
            }
        }).start();
	}

	@Override
	public void onMediaStop() {
		// Stop and completion both restore the play icon, so the next tap starts playback again.
		mPlayStateView.setVisibility(View.VISIBLE);
		mPlayBufferBar.setVisibility(View.GONE);
		mPlayStateView.setImageResource(R.drawable.music_status_play);
	}

	@Override
	public void onMediaPause() {

	}

	@Override
	public void onMediaCompletion() {
		mPlayStateView.setVisibility(View.VISIBLE);
		mPlayBufferBar.setVisibility(View.GONE);
		mPlayStateView.setImageResource(R.drawable.music_status_play);
	}

	@Override
	public void onMediaInterrupted() {

	}

	@Override
	public void onMediaPreparing() {

	}

	@Override
	public void onMediaProgress(int progress) {

	}

	@Override
	public void onBufferingStart() {
		// While buffering, the spinner replaces the play icon until onBufferingEnd swaps them
		// back.
		mPlayStateView.setVisibility(View.GONE);
		mPlayBufferBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBufferingEnd() {
		mPlayStateView.setVisibility(View.VISIBLE);
		mPlayBufferBar.setVisibility(View.GONE);
	}
}
