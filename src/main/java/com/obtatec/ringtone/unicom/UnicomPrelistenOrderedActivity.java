/*
 * Shows two tabs of Unicom ring tones. The prelisten tab lists local Prelistens rows whose remark
 * is "unicom", newest first. The ordered tab is filled page by page through UnicomOrderAdapter and
 * the inner async handler. The intent's "number" and "select_order_tab" extras choose the number
 * shown and which tab opens first. Tab switches share inPrelistenHistory and the visibility of
 * three layouts. Server results flow into the handler, which plays rings, fills the order list,
 * sets or queries the default ring, or moves on to the order, open or login screens.
 */
package com.obtatec.ringtone.unicom;

import amigoui.app.AmigoAlertDialog;
import amigoui.app.AmigoProgressDialog;
import amigoui.widget.AmigoButton;
import amigoui.widget.AmigoListView;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.AutoRefreshListView;
import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.cmcc.AsyncHandler;
import com.obtatec.ringtone.cmcc.ResponseInfo;
import com.obtatec.ringtone.database.RingToneProvider;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.utils.SharedPreferenceUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UnicomPrelistenOrderedActivity extends BaseActivity
		implements View.OnClickListener {

	private static final String TAG = "UnicomPrelistenOrderedActivityTag";
	/**
	 * The pair is matched in onActivityResult, where only request 200 returning result 300 closes
	 * this screen.
	 */
	private final static int REQUEST_CODE_SWITCH_NUMBER = 200;
	private final static int RESULT_CODE_SWITCH_NUMBER = 300;
	/**
	 * True while the prelisten tab is shown. Handler callbacks check it so that ordered-list
	 * replies arriving on the prelisten tab leave that tab's layouts alone.
	 */
	private boolean inPrelistenHistory = true;
	/**
	 * Set from the server's total count in onUnicomGetOrderedListComplete. When it is 0 and the
	 * adapter is not loading, showOrderedLayout shows the go-to-order prompt instead of the list.
	 */
	public int mOrderedTotalCount = 0;
	private AmigoListView mPrelistenListView;
	private AutoRefreshListView mOrderedListView;
	private LinearLayout mOrderedLayout, mLayoutGoOrder;
	private TextView mPromptText, mPhoneNumber;
	private AmigoButton mSwitchButton, mOrderedButton, mPrelistenButton;
	public String mLoginNumber;
	private boolean isShowOrderList = false;
	private AmigoProgressDialog mOpeningDialog;

	private UnicomPrelistenAdapter mPrelistenAdapter;
	private UnicomOrderAdapter mOrderAdapter;

	/**
	 * Queried once in onCreate and shared with UnicomPrelistenAdapter. It is also checked again by
	 * showPrelistenHistory and closed in onDestroy.
	 */
	private Cursor mCursor;
	/**
	 * The UnicomPrelistenAdapter.INDEX_* reads in startUnicomOrderActivity and
	 * startUnicomLoginActivity depend on this column order. Reordering it changes which values go
	 * into the extras.
	 */
	private String[] RINGS_PROJECTION = new String[] {
			"music_id", // 0
			"song_name", // 1
			"singer_name", // 2
			"prelisten_time", // 3
			"url", // 4
			"remark", // 5
			"size", // 6
	};

	@Override
	public void refreshView() {
		super.refreshView();
		// With the flag already set, only the ordered tab's foot view is reset. Otherwise this
		// call just sets the flag, so a later call does the refresh.
		if (isNeedRefresh) {
			if (!inPrelistenHistory)
				mOrderedListView.updateFootViewState(false);
		} else {
			isNeedRefresh = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.unicom_prelisten_ordered_activity);
		mAsyncHandler = new UnicomPrelistenOrderedAsyncHandler(mContext);

		// Must run before initView, because initView's resetSelect reads isShowOrderList set here.
		parseIntent();
		initView();
		// The prelisten tab is always laid out first; the isShowOrderList branch below switches
		// over afterwards.
		inPrelistenHistory = true;
		mOrderedLayout.setVisibility(View.GONE);
		mLayoutGoOrder.setVisibility(View.GONE);
		mPrelistenListView.setVisibility(View.VISIBLE);
		mCursor = getContentResolver().query(
				RingToneProvider.Prelistens.CONTENT_URI, RINGS_PROJECTION,
				"remark=?", new String[] { "unicom" },
				"date desc");
		// A null or empty cursor leaves mPrelistenAdapter null and shows the no-prelisten prompt
		// instead of the list.
		if (mCursor != null && mCursor.getCount() > 0) {
			mPrelistenAdapter = new UnicomPrelistenAdapter(this, mCursor);
			mPrelistenListView.setAdapter(mPrelistenAdapter);
		} else {
			showGoToPrelisten();
		}
		// The prelisten adapter is built even when the ordered tab opens first, so switching back
		// needs no new query. Hiding mLayoutGoOrder here undoes a prompt that showGoToPrelisten
		// may have just shown.
		if (isShowOrderList) {

			YoujuStatisticsUtils.onEvent(getApplicationContext(),
					"ReviewSet2", null, null);
			inPrelistenHistory = false;
			mPrelistenListView.setVisibility(View.GONE);
			mLayoutGoOrder.setVisibility(View.GONE);
			loadOrderData();
		} else {
			YoujuStatisticsUtils.onEvent(getApplicationContext(),
					"ReviewListened2",
					null, null);
		}
	}

	private void initActionBar() {
		mActionBar.setTitle(R.string.unicom_ordered_title);
		mActionBar.setDisplayShowCustomEnabled(false);
		mActionBar.show();
	}

	private void parseIntent() {
		Intent intent = getIntent();
		mLoginNumber = intent.getStringExtra("number");
		isShowOrderList = intent.getBooleanExtra("select_order_tab", false);
	}

	private void initView() {
		mPrelistenListView = (AmigoListView) findViewById(R.id.prelistened_list);
		mLayoutGoOrder = (LinearLayout) findViewById(R.id.layout_go_to_order);
		mOrderedLayout = (LinearLayout) findViewById(R.id.ordered_layout);
		mOrderedListView = (AutoRefreshListView) findViewById(R.id.ordered_list);
		mPromptText = (TextView) findViewById(R.id.promt_text);
		mPhoneNumber = (TextView) findViewById(R.id.phoneNumber);
		mSwitchButton = (AmigoButton) findViewById(R.id.switch_button);

		mOrderedButton = (AmigoButton) findViewById(R.id.set_history);
		mPrelistenButton = (AmigoButton) findViewById(R.id.prelisten_history);
		mOrderedButton.setText(R.string.order_history);
		mPrelistenButton.setText(R.string.prelisten_history);
		mOrderedButton.setOnClickListener(this);
		mPrelistenButton.setOnClickListener(this);
		mSwitchButton.setOnClickListener(this);
		// Exactly one tab button is selected: prelisten unless the intent asked for the order tab.
		resetSelect(!isShowOrderList);

	}

	private void resetSelect(boolean isPrelisten) {
		mPrelistenButton.setSelected(isPrelisten);
		mOrderedButton.setSelected(!isPrelisten);
	}

	private void showPrelistenHistory() {
		stopCurrent();

		YoujuStatisticsUtils.onEvent(getApplicationContext(),
				"ReviewListened2", null, null);
		inPrelistenHistory = true;
		resetSelect(true);
		mOrderedLayout.setVisibility(View.GONE);
		mLayoutGoOrder.setVisibility(View.GONE);
		// Uses the cursor from onCreate rather than querying again.
		if (mCursor != null && mCursor.getCount() > 0) {
			mPrelistenListView.setVisibility(View.VISIBLE);
		} else {
			showGoToPrelisten();
		}
	}

	private void showOrderedLayout() {
		stopCurrent();

		YoujuStatisticsUtils.onEvent(getApplicationContext(),
				"ReviewSet2", null, null);
		inPrelistenHistory = false;
		resetSelect(false);
		mPrelistenListView.setVisibility(View.GONE);
		mOrderedLayout.setVisibility(View.VISIBLE);
		mLayoutGoOrder.setVisibility(View.GONE);
		// The order list is loaded only on the first visit. Later visits reuse the adapter and
		// decide from its state. For example, a total of 0 with no page loading shows the prompt;
		// a total of 5 shows the number line.
		if (mOrderAdapter != null) {
			if (mOrderedTotalCount != 0 || mOrderAdapter.isLoadingMore()) {
				mPhoneNumber.setText(getString(R.string.unicom_ordered_list_number)
						+ mLoginNumber);
			} else {
				mLayoutGoOrder.setVisibility(View.VISIBLE);
				mPromptText.setText(R.string.unicom_prompt_go_to_order);
			}
		} else
			loadOrderData();
	}

	private void loadOrderData() {
		mOrderedLayout.setVisibility(View.VISIBLE);
		mPhoneNumber.setText(getString(R.string.unicom_ordered_list_number)
				+ mLoginNumber);

		// A count of 1 is taken as a footer left from an earlier load. It is removed so the list
		// never carries two footers.
		if (mOrderedListView.getCount() == 1) {
			mOrderedListView.removeFooterView(mOrderedListView.getChildAt(0));
		}

		// The footer is set and the adapter bound before initialise starts loading. Loaded pages
		// come back through onUnicomGetOrderedListComplete.
		mOrderedListView.setFooterView(createFooterView());
		mOrderAdapter = new UnicomOrderAdapter(this, mOrderedListView);
		mOrderedListView.bindContentAdapter(mOrderAdapter);
		mOrderAdapter.initialise();
	}

	/**
	 * The prompt layout is shared with the empty order list; only mPromptText tells the two cases
	 * apart.
	 */
	private void showGoToPrelisten() {
		mPrelistenListView.setVisibility(View.GONE);
		mLayoutGoOrder.setVisibility(View.VISIBLE);
		mOrderedLayout.setVisibility(View.GONE);
		mPromptText.setText(R.string.unicom_no_prelistened_songs);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_SWITCH_NUMBER
				&& resultCode == RESULT_CODE_SWITCH_NUMBER) {
			// After the number is switched in the login screen, this screen closes instead of
			// showing the old number's lists.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}

	private void startUnicomOrderActivity() {
		Intent orderIntent = new Intent(this, UnicomOrderActivity.class);
		// The adapter's cursor is moved to the tapped row first. The INDEX_* reads then take that
		// row's music id, song and singer.
		mPrelistenAdapter.mCursor.moveToPosition(mPrelistenAdapter.mCurrentPosition);
		orderIntent.putExtra("ringId",
				mPrelistenAdapter.mCursor
						.getString(UnicomPrelistenAdapter.INDEX_MUSIC_ID));
		orderIntent.putExtra("songName",
				mPrelistenAdapter.mCursor
						.getString(UnicomPrelistenAdapter.INDEX_SONG_NAME));
		orderIntent.putExtra("singerName",
				mPrelistenAdapter.mCursor
						.getString(UnicomPrelistenAdapter.INDEX_SINGER_NAME));
		orderIntent.putExtra("number", mPrelistenAdapter.mAutoNumber);
		orderIntent.putExtra("serverUri", mServerUrl);
		startActivity(orderIntent);
	}

	private void showOpenUnicomVipDialog() {
		AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(this);
		// The message shows the number stored in shared preferences. The open request below sends
		// the adapter's mAutoNumber instead.
		String autoNumber = SharedPreferenceUtils.getAutoNumber(mContext);

		builder.setTitle(R.string.unicom_open_prompt_title);
		builder.setMessage(getString(R.string.unicom_open_prompt_message)
				.replace("%s", autoNumber));

		builder.setNeutralButton(R.string.unicom_logout,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startUnicomLoginActivity();
					}
				});

		builder.setPositiveButton(R.string.unicom_open_immediately,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mOpeningDialog = new AmigoProgressDialog(
								UnicomPrelistenOrderedActivity.this);
						// The progress dialog cannot be dismissed by the user;
						// onOpenUnicomNoVerifycodeComplete dismisses it when the reply arrives.
						mOpeningDialog.setCancelable(false);
						mOpeningDialog.setCanceledOnTouchOutside(false);
						mOpeningDialog
								.setMessage(getString(R.string.unicom_openning));
						mOpeningDialog.show();
						mAsyncHandler.startUnicomOpenNoVerifyCode(
								TOKEN_UNICOM_OPEN_NO_VERIFYCODE,
								mServerUrl, mPrelistenAdapter.mAutoNumber);
					}
				});

		AmigoAlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Inner class, so each callback reads and changes the activity's views, adapters and tab state
	 * directly.
	 */
	class UnicomPrelistenOrderedAsyncHandler extends AsyncHandler {

		public UnicomPrelistenOrderedAsyncHandler(Context context) {
			super(context);
		}

		/**
		 * Tone ids of play queries still awaiting a reply: one is added per query and one removed
		 * per reply.
		 */
		ArrayList<String> mOrderPrelistenList = new ArrayList<String>();

		@Override
		public void queryRingtoneValidateAndPrice(int token, String uri,
				String toneId) {
			super.queryRingtoneValidateAndPrice(token, uri, toneId);
			mOrderPrelistenList.add(toneId);
		}

		@Override
		protected void onQueryRingtoneValidateAndPriceComplete(int token,
				ResponseInfo response) {
			// Only the answer to the latest pending request is handled
			if (mOrderPrelistenList.size() > 0) {
				// Assumes replies arrive in request order. For example, after two quick taps the
				// list holds [a, b]. The first reply removes a, leaves [b] and is dropped; the
				// second removes b, empties the list and is handled.
				mOrderPrelistenList.remove(0);
				if (mOrderPrelistenList.size() > 0)
					return;
			}
			MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mContext);
			// On every failure path the player is set idle and the list the query came from
			// redraws. A token of TOKEN_UNICOM_QUERY_VALID_AND_PRICE_ORDER means the order list;
			// any other token means the prelisten list.
			if (response == null) {
				Log.i(TAG, "response==null");
				mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
				Toast.makeText(mContext, R.string.unicom_net_exception_or_ring_not_found,
						Toast.LENGTH_SHORT).show();
				if (token == TOKEN_UNICOM_QUERY_VALID_AND_PRICE_ORDER)
					refreshOrderData();
				else
					refreshPrelistenData();
				Map<String, Object> map=new HashMap<String,Object>();
				map.put("error", "network error");
				YoujuStatisticsUtils.onEvent(mContext, "CrbtPlayFail2", null, map);
			} else if ("000000"
					.equals(response.getResCode())) {
				String url = response.getUrl();
				// A success code with an empty url is handled like a failed query.
				if ("".equals(url)) {
					Toast.makeText(mContext, R.string.unicom_no_toneid,
							Toast.LENGTH_SHORT).show();
					mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
					if (token == TOKEN_UNICOM_QUERY_VALID_AND_PRICE_ORDER)
						refreshOrderData();
					else
						refreshPrelistenData();
				} else {
					// The player is initialised lazily on the first successful play.
					if (!mediaMgr.isInitialised())
						mediaMgr.initialise();
					mediaMgr.startPlay(url);
				}
			} else {
				mediaMgr.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
				if (token == TOKEN_UNICOM_QUERY_VALID_AND_PRICE_ORDER)
					refreshOrderData();
				else
					refreshPrelistenData();
				Toast.makeText(mContext, R.string.unicom_no_toneid,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onUnicomGetOrderedListComplete(int token,
				UnicomRingJSONResponse response) {
			if (response == null) {
				Toast.makeText(mContext,
						R.string.toast_get_order_list_network_exception,
						Toast.LENGTH_SHORT).show();
				mOrderedListView.updateFootViewState(false);
			} else {
				// mTotalCount must be a decimal integer string; Integer.parseInt throws
				// NumberFormatException otherwise, including on null.
				mOrderedTotalCount = Integer.parseInt(response.mTotalCount);
				// The prompt needs both a count of 0 and a success code. A count of 0 with any
				// other code hides the prompt, as any nonzero count does.
				if (mOrderedTotalCount == 0
						&& "000000".equals(response.mResultCode)) {
					if (!inPrelistenHistory) {
						mLayoutGoOrder.setVisibility(View.VISIBLE);
						mPromptText.setText(R.string.unicom_prompt_go_to_order);
						mOrderedLayout.setVisibility(View.VISIBLE);
					}
				} else {
					if (!inPrelistenHistory) {
						mLayoutGoOrder.setVisibility(View.GONE);
					}
				}
				if (mOrderAdapter != null) {
					// A count of 0 comes without a list: append an empty page, which ends paging.
					mOrderAdapter.append(response.mRingList != null ? response.mRingList : new ArrayList());
				}
			}
		}

		@Override
		protected void onUnicomSetDefaultComplete(int token, ResponseInfo response) {
			if (response == null) {
				Toast.makeText(mContext,
						R.string.unicom_set_default_ring_fail_net_error,
						Toast.LENGTH_SHORT).show();
			} else {
				String code = response.getResCode();
				// On success, the adapter redraws which ring is current, if the order list has
				// been loaded.
				if ("000000".equals(code)) {

					Toast.makeText(mContext,
							R.string.unicom_set_default_ring,
							Toast.LENGTH_SHORT).show();
					
					if(mOrderAdapter != null){
						mOrderAdapter.showCurrentRingImage();
					}
					
				} else {
					Toast.makeText(mContext,
							R.string.unicom_set_default_ring_fail,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onUnicomQueryDefaultRingComplete(int token,
				ResponseInfo response) {
			if (response == null) {
				Toast.makeText(mContext,
						R.string.unicom_query_default_network_exception,
						Toast.LENGTH_SHORT).show();
			} else {
				Log.i(TAG,
						"onUnicomQueryDefaultRingComplete,resCode="
								+ response.getResCode());
				// Only 000000 passes the default tone id to the adapter, and 400029 shows a toast;
				// any other code is ignored.
				if ("000000".equals(response.getResCode())) {
					String defaultToneId = response.getToneId();
					Log.i(TAG,
							"onUnicomQueryDefaultRingComplete,mOrderAdapter="
									+ (mOrderAdapter == null));
					if (mOrderAdapter != null) {
						mOrderAdapter.setDefaultToneId(defaultToneId);
					}
				} else if ("400029".equals(response
						.getResCode())) {
					Toast.makeText(mContext,
							R.string.unicom_ring_default_not_exist,
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onOpenUnicomNoVerifycodeComplete(int token,
				ResponseInfo response) {
			// Dismissed first so the progress dialog closes on every outcome.
			mOpeningDialog.dismiss();
			if (response == null) {
				Toast.makeText(mContext,
						R.string.unicom_open_network_exception,
						Toast.LENGTH_SHORT).show();
			} else {
				// Both 000000 and 000001 count as an opened service and lead on to ordering.
				// Failures show the server code in the toast.
				if ("000000".equals(response.getResCode())
						|| "000001".equals(response.getResCode())) {
					Toast.makeText(mContext,
							R.string.unicom_open_normal_success,
							Toast.LENGTH_SHORT).show();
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
			// Dismisses the adapter's dialog shown for the status check before acting on the
			// reply.
			if (mPrelistenAdapter.mDialog.isShowing())
				mPrelistenAdapter.mDialog.dismiss();
			if (response == null) {
				Toast.makeText(mContext, R.string.unicom_check_network_exception,
						Toast.LENGTH_SHORT).show();
			} else {

				if ("000000"
						.equals(response.getResCode())) {
					// State 1 goes straight to ordering and state 0 offers to open the service.
					// Other states, and codes other than 000000 and 301001, do nothing.
					if (response.getState() == 1) {
						startUnicomOrderActivity();
					} else if (response.getState() == 0) {
						showOpenUnicomVipDialog();
					}

				} else if ("301001"
						.equals(response.getResCode())) {
					showOpenUnicomVipDialog();
				}

			}

		}

		private void refreshOrderData() {
			if (mOrderAdapter != null)
				mOrderAdapter.notifyDataSetChanged();
		}

		private void refreshPrelistenData() {
			if (mPrelistenAdapter != null) {
				mPrelistenAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Carries the same row fields as startUnicomOrderActivity, with go2OrderList false and no
	 * number or server uri.
	 */
	private void startUnicomLoginActivity() {
		Intent unicom = new Intent(this, UnicomLoginActivity.class);
		mPrelistenAdapter.mCursor.moveToPosition(mPrelistenAdapter.mCurrentPosition);
		unicom.putExtra("go2OrderList", false);
		unicom.putExtra("ringId",
				mPrelistenAdapter.mCursor
						.getString(UnicomPrelistenAdapter.INDEX_MUSIC_ID));
		unicom.putExtra("songName",
				mPrelistenAdapter.mCursor
						.getString(UnicomPrelistenAdapter.INDEX_SONG_NAME));
		unicom.putExtra("singerName",
				mPrelistenAdapter.mCursor
						.getString(UnicomPrelistenAdapter.INDEX_SINGER_NAME));
		startActivity(unicom);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_history:
			// Tab buttons act only when they change the tab, so tapping the shown tab does
			// nothing.
			if (inPrelistenHistory) {
				showOrderedLayout();
			}
			break;

		case R.id.prelisten_history:
			if (!inPrelistenHistory) {
				showPrelistenHistory();
			}
			break;

		case R.id.switch_button:
			// Opened for a result so that a completed number switch closes this screen in
			// onActivityResult.
			Intent unicom = new Intent(this, UnicomLoginActivity.class);
			unicom.putExtra("go2OrderList", true);
			unicom.putExtra("select_order_tab", true);
			startActivityForResult(unicom, REQUEST_CODE_SWITCH_NUMBER);
			break;
		}
	}

}
