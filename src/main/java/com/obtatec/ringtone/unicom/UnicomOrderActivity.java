/*
 * Shows a song and phone number passed in the launching Intent, asks a server through an async
 * handler for that ring's price, valid-until date and preview URL, then lets the user preview it
 * and submit an order. Each server reply arrives in a callback of the inner handler, which fills
 * the shared fields mOnlineUrl, mPrice and mValidate before fillDetails reveals the info block and
 * enables ordering. A successful order triggers a second request that sets the ring as default.
 * Playback goes through the shared MediaPlayerManager, whose status callbacks swap the play icon
 * and buffering spinner.
 */
package com.obtatec.ringtone.unicom;

import amigoui.widget.AmigoButton;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.cmcc.AsyncHandler;
import com.obtatec.ringtone.cmcc.ResponseInfo;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.media.MediaStatusListener;
import com.obtatec.ringtone.utils.NetworkUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the logout button's clicks itself; the play, retry and order views use separate listener
 * fields.
 */
public class UnicomOrderActivity extends BaseActivity implements View.OnClickListener,
		MediaStatusListener {

	private TextView mOrderNumber;
	private AmigoButton mLogoutButton;
	private LinearLayout mOrderButtonLayout;
	private LinearLayout mLoading;
	private FrameLayout mLoadLayout;
	private TextView mNetworkError;

	private String mMusicId;
	private String mSongName;
	private String mSingerName;
	private String mNumber;
	
	/**
	 * The login screen is started with REQUEST_CODE, and only a RESPONSE_CODE result from it
	 * closes this screen.
	 */
	protected static final int REQUEST_CODE = 500;
    protected static final int RESPONSE_CODE = 501;

	/**
	 * Whole units after integer division of the server price by 100.
	 */
	private int mPrice;
	/**
	 * Stays empty unless the server returns an eight-character date, so the validity text is then
	 * shown blank.
	 */
	private String mValidate = "";
	/**
	 * Set by the price query; while it is null, pressing play does nothing beyond the network
	 * check.
	 */
	private String mOnlineUrl;
	/**
	 * This view and the buffer bar are bound only in fillDetails, so the media callbacks that
	 * touch them rely on fillDetails having run first.
	 */
	private ImageView mPlayStateView;
	private ProgressBar mPlayBufferBar;

	private static final String TAG = "UnicomOrderActivityTag";
	/**
	 * Tokens are passed to each handler request.
	 */
	protected static final int TOKEN_ORDER_UNICOM_CRBT = 400;
	protected static final int TOKEN_QUERY_UNICOM_VALID_PRICE = 401;
	protected static final int TOKEN_SET_UNICOM_DEFAULT_RING = 402;
	/**
	 * Compared against ResponseInfo.getResCode() in the handler callbacks.
	 */
	private static final String RES_SUCCESS_CUSTOM = "000000";
    private static final String RES_ALREADY_CUSTOM = "400033";
    private static final String RES_VERIFYCODE_OUTOFDATE = "770002";
    private static final String RES_ARGUMENT_NULL = "200001";
    private static final String RES_OVER_LIMIT = "400032";
    private static final String RES_NO_RINGID = "400017";
    private static final String RES_SYSTEM_BUSINESS = "100002";

    private static final String RES_SONG_NOT_FOUND= "999002";
	private static final String VALIDATE_SEPARATOR = "-";

	private OrderAsyncHandler mAsyncHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActionBar.setTitle(R.string.unicom_order);
		setContentView(R.layout.unicom_order_activity);

		// Created before parseIntent, which sends the first query through it.
		mAsyncHandler = new OrderAsyncHandler(mContext);

		// Views must be bound first, because parseIntent writes to mOrderNumber and
		// showProgressDialog changes the loading views.
		initOrderInfoAndLoadLayout();
		parseIntent(getIntent());
	}

	private void initOrderInfoAndLoadLayout() {
		mOrderNumber = (TextView) findViewById(R.id.order_number);
		mLogoutButton = (AmigoButton) findViewById(R.id.logout_button);
		mOrderButtonLayout = (LinearLayout) findViewById(R.id.crbt_order_panel);

		mLogoutButton.setOnClickListener(this);
		mOrderButtonLayout.setOnClickListener(mOrderClickListener);

		mLoading = (LinearLayout) findViewById(R.id.loading);
		mLoadLayout = (FrameLayout) findViewById(R.id.load_layout);
		mNetworkError = (TextView) findViewById(R.id.network_error);
		mNetworkError.setOnClickListener(mNetworkErrorListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback is stopped whenever the screen leaves the foreground.
		MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mContext);
		if (mediaMgr.mediaPlayerStarted()) {
			mediaMgr.stopPlay(true);
		}
		if (YoujuStatisticsUtils.UMENG_STATISTICS) {
			MobclickAgent.onPause(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (YoujuStatisticsUtils.UMENG_STATISTICS) {
			MobclickAgent.onResume(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MediaPlayerManager.getInstance(this).releaseMediaPlayer();
	}

	private View.OnClickListener mPlayClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The network check comes first, so without a connection only a toast appears, even if
			// a URL is known.
			if (!NetworkUtils.isNetworkAvailable(mContext)) {
				showToast(R.string.no_network);
			} else if (mOnlineUrl != null) {
				MediaPlayerManager mediaMgr = MediaPlayerManager
						.getInstance(mContext);
				// Acts as a toggle: a running player is stopped; otherwise it is initialised if
				// needed, started and this screen registered for status, with the spinner shown
				// until onMediaStart or onBufferingEnd swaps it back.
				if (mediaMgr.mediaPlayerStarted()) {
					mediaMgr.stopPlay(true);
				} else {
					if (!mediaMgr.isInitialised()) {
						mediaMgr.initialise();
					}
					mediaMgr.startPlay(mOnlineUrl);
					mediaMgr.registerMediaStatusListener(UnicomOrderActivity.this);
					mPlayStateView.setVisibility(View.GONE);
					mPlayBufferBar.setVisibility(View.VISIBLE);
				}
			}
		}

	};

	/**
	 * Tapping the error text repeats the price query and shows the loading state again.
	 */
	private View.OnClickListener mNetworkErrorListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showProgressDialog();
			mAsyncHandler.queryRingtoneValidateAndPrice(
					TOKEN_QUERY_UNICOM_VALID_PRICE, mServerUrl,
					mMusicId);
		}
	};

	private View.OnClickListener mOrderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// order it!
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("songid", mMusicId);
			map.put("source", mMusicId);
			YoujuStatisticsUtils.onEvent(mContext,
					"SetCrbt2", null, map);
			ProgressBar orderProgress = (ProgressBar) findViewById(R.id.crbt_request_progress);
			orderProgress.setVisibility(View.VISIBLE);
			mAsyncHandler.startUnicomOrder(TOKEN_ORDER_UNICOM_CRBT,
					mServerUrl, mNumber, mMusicId);
			showToast(R.string.toast_order_request_sent);
			// Disabled so a second tap cannot send a duplicate order; onOrderUnicomComplete
			// re-enables it.
			mOrderButtonLayout.setEnabled(false);
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.logout_button) {
			// go2OrderList is passed as false, and the song details go along so the login screen
			// can return to this order.
			Intent unicom = new Intent(this, UnicomLoginActivity.class);
			unicom.putExtra("go2OrderList", false);
			unicom.putExtra("ringId", mMusicId);
			unicom.putExtra("songName", mSongName);
			unicom.putExtra("singerName", mSingerName);
			startActivityForResult(unicom, REQUEST_CODE);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE && resultCode == RESPONSE_CODE) {
            finish();
        }
        
    }

	private void parseIntent(Intent intent) {
		// With a null Intent no fields are read and no query is sent.
		if (intent != null) {
			mMusicId = intent.getStringExtra("ringId");
			mSongName = intent.getStringExtra("songName");
			mSingerName = intent.getStringExtra("singerName");
			mNumber = intent.getStringExtra("number");
			mOrderNumber.setText(getString(R.string.unicom_order_number)
					+ mNumber);
			TextView song = (TextView) findViewById(R.id.order_song_name);
			TextView singer = (TextView) findViewById(R.id.order_singer_name);
			song.setText(mSongName);
			singer.setText(mSingerName);
			showProgressDialog();
			mAsyncHandler.queryRingtoneValidateAndPrice(
					TOKEN_QUERY_UNICOM_VALID_PRICE, mServerUrl,
					mMusicId);
		}
	}

	/**
	 * Receives the results of the order, set-default and price-query requests issued from this
	 * screen.
	 */
	private class OrderAsyncHandler extends AsyncHandler {

		public OrderAsyncHandler(Context context) {
			super(context);
		}

		@Override
		protected void onOrderUnicomComplete(int token, ResponseInfo response) {
			// The progress bar and button are reset before the result is read, so every outcome,
			// including a null response, leaves ordering available again.
			hideOrderProgress();
			mOrderButtonLayout.setEnabled(true);
			if (response == null) {
				showToast(R.string.toast_order_network_exception);
			} else {
				String code = response.getResCode();
				Log.i(TAG, "rescode=" + code);
                // Success chains the set-default request for the same number and ring; each other
                // known code maps to its own toast, and any unknown code to the generic failure
                // toast.
                if (RES_SUCCESS_CUSTOM.equals(code)) {
                    showToast(R.string.unicom_crbt_order_ringtone_success);
                    startUnicomSetDefault(TOKEN_SET_UNICOM_DEFAULT_RING,
                            mServerUrl, mNumber, mMusicId);
                    YoujuStatisticsUtils.postOrderEvent(mContext,
                            "orderCUCCRingSuccess");
                } else if (RES_ALREADY_CUSTOM.equals(code)) {
                    showToast(R.string.unicom_crbt_already_custom);
                } else if (RES_VERIFYCODE_OUTOFDATE.equals(code)) {
                    showToast(R.string.unicom_verifycode_out_of_time);
                } else if (RES_ARGUMENT_NULL.equals(code)) {
                    showToast(R.string.unicom_argument_null);
                } else if (RES_OVER_LIMIT.equals(code)) {
                    showToast(R.string.unicom_over_limit);
                } else if (RES_NO_RINGID.equals(code)) {
                    showToast(R.string.unicom_no_toneid);
                }else {
					showToast(R.string.toast_order_failed);
				}
			}
		}

		@Override
		protected void onUnicomSetDefaultComplete(int token,
				ResponseInfo response) {
			// A null response is treated as a network failure; a non-success code is shown raw
			// after the failure text.
			if (response == null) {
				showToast(R.string.unicom_set_default_network_exception);
			} else {
				String code = response.getResCode();
                if (RES_SUCCESS_CUSTOM.equals(code)) {
					showToast(R.string.unicom_set_default_ring);
				} else {
					Toast.makeText(
							mContext,
							getString(R.string.unicom_set_default_ring_fail)
									+ "code:" + code, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onQueryRingtoneValidateAndPriceComplete(int token,
				ResponseInfo response) {
			// A null response means the query failed, so the retryable network error is shown.
			if (response == null) {
				updateProgressDialog(false, null);
			} else {
				mOnlineUrl = response.getUrl();
				String valid = response.getValidate();
				Log.i(TAG, "valid =" + valid);
				// Expects a YYYYMMDD string; for example "12345678" becomes "1234-56-78", and any
				// other length leaves mValidate unchanged.
				if (valid != null && valid.length() == 8) {
					String year = valid.substring(0, 4);
					String month = valid.substring(4, 6);
					String day = valid.substring(6, 8);
					valid = year + VALIDATE_SEPARATOR + month
							+ VALIDATE_SEPARATOR + day;
					mValidate = valid;
				}
				Log.i(TAG, "mPrice =" + response.getPrice());
				// Integer division truncates, so 250 gives 2 and 99 gives 0.
				mPrice = (response.getPrice()) / 100;
				String code = response.getResCode();
				Log.i(TAG, "rescode=" + code);
                // Only success reveals the details; the song-not-found code passes the response on
                // so a different message is shown.
                if (RES_SUCCESS_CUSTOM.equals(code)) {
					updateProgressDialog(true, response);
					fillDetails();
                } else if (RES_SYSTEM_BUSINESS.equals(code)) {
                    updateProgressDialog(false, null);
                    showToast(R.string.unicom_system_business);
                } else if(RES_NO_RINGID.equals(code)) {
                    updateProgressDialog(false, null);
                    showToast(R.string.unicom_no_toneid);
                } else if (RES_SONG_NOT_FOUND.equals(code)) {
                    updateProgressDialog(false, response);
                } else {
                    Log.i(TAG, "code=" + code);
                    updateProgressDialog(false, null);
                }
			}
		}

		@Override
		protected void onPrelistenUnicomComplete(int token,
				ResponseInfo response) {

		}

		/**
		 * Looks up the view again on each call rather than keeping a field.
		 */
		private void hideOrderProgress() {
			ProgressBar orderProgress = (ProgressBar) findViewById(R.id.crbt_request_progress);
			orderProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the player views and enables the order panel; it is the only place the play button
	 * gets its listener.
	 */
	private void fillDetails() {
		LinearLayout infoLayout = (LinearLayout) findViewById(R.id.info_block);
		infoLayout.setVisibility(View.VISIBLE);
		View playButton = findViewById(R.id.play_button);
		mPlayStateView = (ImageView) findViewById(R.id.play_state);
		mPlayBufferBar = (ProgressBar) findViewById(R.id.crbt_buffer_progress);
		TextView priceRingTone = (TextView) findViewById(R.id.price_ringtone);
		TextView crbtValidate = (TextView) findViewById(R.id.crbt_validate);
		priceRingTone.setText(mPrice + getString(R.string.order_price));
		crbtValidate.setText(mValidate);
		playButton.setOnClickListener(mPlayClickListener);
		// mOrderButtonLayout already had this listener from initOrderInfoAndLoadLayout, so this
		// sets the same one again.
		mOrderButtonLayout.setOnClickListener(mOrderClickListener);
		mOrderButtonLayout.setEnabled(true);
	}

	private void showToast(int id) {
		Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Always hides the buffer spinner; the icon shows stop while playing and play otherwise.
	 */
	private void updatePlayView(boolean isPlaying) {
		mPlayBufferBar.setVisibility(View.GONE);
		mPlayStateView.setVisibility(View.VISIBLE);
		int resId = isPlaying ? R.drawable.music_status_stop
				: R.drawable.music_status_play;
		mPlayStateView.setImageResource(resId);
	}

	@Override
	public void onMediaPreparing() {

	}

	@Override
	public void onBufferingStart() {
		mPlayBufferBar.setVisibility(View.VISIBLE);
		mPlayStateView.setVisibility(View.GONE);

	}

	@Override
	public void onBufferingEnd() {
		mPlayBufferBar.setVisibility(View.GONE);
		mPlayStateView.setVisibility(View.VISIBLE);

	}

	/**
	 * The play-start event records the song with a fixed source value.
	 */
	@Override
	public void onMediaStart() {
		updatePlayView(true);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("songid", mMusicId);
		map.put("source", 19);
		YoujuStatisticsUtils.onEvent(mContext,
				"CrbtPlayStart2", null, map);
	}

	@Override
	public void onMediaStop() {
		updatePlayView(false);
	}

	@Override
	public void onMediaPause() {
		updatePlayView(false);
	}

	@Override
	public void onMediaProgress(int duration) {

	}

	@Override
	public void onMediaCompletion() {
		updatePlayView(false);
	}

	@Override
	public void onMediaInterrupted() {
		updatePlayView(false);
	}

	/**
	 * Disables ordering until fillDetails or the order callback enables it again.
	 */
	private void showProgressDialog() {
		mLoadLayout.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.VISIBLE);
		mNetworkError.setVisibility(View.GONE);
		mOrderButtonLayout.setEnabled(false);
	}

	/**
	 * Success hides the whole overlay. On failure, a null response shows the retryable error text,
	 * while the song-not-found response shows its own message and disables the text so it cannot
	 * trigger a retry. All other callers pass null when they fail.
	 */
	private void updateProgressDialog(boolean isSuccess, ResponseInfo response) {
		if (isSuccess) {
			mLoadLayout.setVisibility(View.GONE);
		} else {
			
			boolean isSongNotExist = response != null && RES_SONG_NOT_FOUND.equals(response.getResCode());
			
			if (response == null || isSongNotExist) {
				mLoadLayout.setVisibility(View.VISIBLE);
				mNetworkError.setVisibility(View.VISIBLE);
				
				if(isSongNotExist) {
					mNetworkError.setText(R.string.song_not_found);
					mNetworkError.setEnabled(false);
				}
				
				// The spinner is hidden so only the error text remains in the overlay.
				mLoading.setVisibility(View.GONE);
			}
		}
	}
}
