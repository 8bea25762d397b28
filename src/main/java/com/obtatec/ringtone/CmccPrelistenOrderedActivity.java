/*
 * Shows two tabs: ringtones already prelistened, read from the local provider, and the tones
 * ordered for a SIM, fetched from a server. On the ordered tab, background threads make the
 * network calls and post their results to mHandler, which updates the views on the main thread.
 * Per-IMSI caches keep loaded adapters, header numbers and empty-result markers, so switching SIMs
 * or tabs does not always start a new request. lastRequestImsi ties each result to the newest
 * request. With two SIMs, a slot dialog chooses the IMSI. A timed message scrolls the phone-number
 * header out of view, and touch and scroll events can cancel it.
 */
package com.obtatec.ringtone;

import amigoui.app.AmigoActionBar;
import amigoui.app.AmigoActivity;
import amigoui.app.AmigoAlertDialog;
import amigoui.widget.AmigoButton;
import amigoui.widget.AmigoListView;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.bean.RequestInfo;
import com.obtatec.ringtone.cmcc.CmccCrbtResponse;
import com.obtatec.ringtone.cmcc.RequestService;
import com.obtatec.ringtone.cmcc.ResponseInfo;
import com.obtatec.ringtone.cmcc.TelephonyUtils;
import com.obtatec.ringtone.cmcc.ToneInfo;
import com.obtatec.ringtone.database.RingToneProvider;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.utils.RingToneUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;
import com.youju.statistics.YouJuAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles its own tab and reload clicks. The scroll and touch callbacks are attached only to the
 * ordered list, where they cancel or restart the header hide timer.
 */
public class CmccPrelistenOrderedActivity extends AmigoActivity implements
        View.OnClickListener, AbsListView.OnScrollListener, View.OnTouchListener {

    /**
     * The only value ever stored in mEmptyListImsi. Lookups compare against it before showing the
     * go-to-order prompt instead of loading.
     */
    public static final int EMPTY_DATA_PROMPT_ORDER = 0;
    private AmigoListView mOrderedListView;
    private AmigoListView mPrelistenedListView;
    private AmigoButton mPrelistenedTab;
    private AmigoButton mOrderedTab;
    private CmccPrelistenAdapter mPrelistenAdapter;
    private CmccOrderedAdapter mOrderedAdapter;
    /**
     * True while the prelisten tab is active. The handler reads it to decide whether a finished
     * load may show the ordered list or the reload link.
     */
    private boolean isPrelistenedSelect = true;
    private LinearLayout mLoadLayout;
    private LinearLayout mHeaderLayout;
    private TextView mHeaderTextView;
    private LayoutInflater mInflater;
    private TextView mReload;
    private RequestService mRequestService;
    public static final String RESPONSE_CODE_1 = "301001";
    public static final String RESPONSE_CODE_2 = "000000";
    /**
     * Caches one adapter per IMSI, so returning to a SIM whose list is already loaded reuses it
     * instead of making another request.
     */
    private HashMap<String, CmccOrderedAdapter> mImsiAdapterMap;
    /**
     * Holds the header text (number plus suffix) per IMSI. It is filled together with
     * mImsiAdapterMap and read back when a cached adapter is shown.
     */
    private HashMap<String, String> mImsiNumberMap;
    /**
     * Records the IMSIs whose last load returned an empty list. Such a SIM gets the go-to-order
     * prompt without a new request.
     */
    private HashMap<String, Integer> mEmptyListImsi;
    private LinearLayout mLayoutGoToOrder;
    public static final int ONE_SIM_CARD = 1;
    public static final int DOUBLE_SIM_CARD = 2;
    /**
     * A slot click in the SIM dialog sets it and the dismiss listener reads it. It stays false
     * when the dialog closes without a choice.
     */
    private boolean isMultiSimSelected = false;
    private AmigoAlertDialog mSelectSlotDialog;
    /**
     * Guards startScrollAnimation so only one hide timer is pending. It is cleared when a timer
     * starts and set again when the timer's message is handled.
     */
    private boolean isEnd = true;
    /**
     * Cleared by touch or scrolling away from the top, which makes a pending hide timer do
     * nothing.
     */
    private boolean isHeaderVisible = true;
    /**
     * Pixel distance the hide animation scrolls; it is set in onCreate from 49 dp.
     */
    private int mHeaderHeight = 0;
    private static final String TAG = "CmccPrelistenOrderedActivity";
    /**
     * Fallback tone id for prelistenCrbt, used when the first ordered tone has a blank id or the
     * first call yields no mobile number.
     */
    private static final String TONEID = "6118ddb16ae2a4fd87936f0bd704fdd8";
    public static final int EVENT_GET_TONEINFO_BY_IMSI = 0; // 获取拿到订购铃声和号码列表
    public static final int EVENT_UPDATE_BUTTON_SELECT = 1; // 更新按钮选择状态
    public static final int EVENT_HIDE_LIST_TOP = 2; // listview向上滑动隐藏头部
    /**
     * True from showing the two-SIM dialog until its dismissal, so an empty result arriving
     * meanwhile does not show the go-to-order prompt over the dialog.
     */
    private boolean isInSelectCardMode = false;
    /**
     * IMSI of the newest request or slot choice. The handler drops results for any other IMSI.
     */
    private String lastRequestImsi = "";
    /**
     * IMSI currently shown on the ordered tab. The reload link reuses it.
     */
    private String imsi = "";
    /**
     * 0 for the prelisten tab, 1 for the ordered tab. It is saved and restored across recreation.
     */
    private int mCurView = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the application's activity list; onDestroy removes it again.
        GnRingtoneApp.getInstance().addActivity(this);
        mInflater = getLayoutInflater();
        initActionBar();
        setContentView(R.layout.cmcc_prelisten_ordered_activity);
        initViews();
        mRequestService = RequestService.getInstance(getApplicationContext());
        mImsiAdapterMap = new HashMap<String, CmccOrderedAdapter>();
        mEmptyListImsi = new HashMap<String, Integer>();
        mImsiNumberMap = new HashMap<String, String>();
        // For example, at density 3.0 this gives 49 * 3.0 + 0.5 = 147.5, truncated to 147 px.
        mHeaderHeight = dp2px(49, getApplicationContext());
        // 获取试听过的铃声记录
        Cursor cursor = getContentResolver().query(RingToneProvider.Prelistens.CONTENT_URI,
                CmccPrelistenAdapter.RINGS_PROJECTION,
                "remark=?",
                new String[] { "cmcc" }, "date desc");
        // Only a non-empty cursor is handed to an adapter, which then owns it; onDestroy releases
        // it through destroy(). Otherwise mPrelistenAdapter stays null, and showPrelisten and
        // showOrder check that to choose the no-prelisten prompt.
        if (cursor != null && cursor.getCount() > 0) {
            mPrelistenAdapter = new CmccPrelistenAdapter(this,
                    mPrelistenedListView, cursor);
            mPrelistenedListView.setAdapter(mPrelistenAdapter);
        } else {
            // No adapter will own this cursor, so it is closed here.
            if (cursor != null) {
                cursor.close();
            }
            mPrelistenedListView.setVisibility(View.GONE);
            mLayoutGoToOrder.setVisibility(View.VISIBLE);
            ((TextView) mLayoutGoToOrder.findViewById(R.id.promt_text))
                    .setText(R.string.cmcc_no_prelistened);
        }
    }

    /**
     * Shows a back logo with home-as-up enabled and no custom view.
     */
    private void initActionBar() {
        AmigoActionBar actionBar = getAmigoActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setLogo(R.drawable.navigation_back);
        actionBar.setTitle(R.string.cmcc_ordered_title);
        actionBar.show();
    }

    private void initViews() {
        mPrelistenedTab = (AmigoButton) findViewById(R.id.prelisten_history);
        mOrderedTab = (AmigoButton) findViewById(R.id.set_history);
        mOrderedTab.setText(R.string.order_history);
        mOrderedListView = (AmigoListView) findViewById(R.id.ordered_list);
        mPrelistenedListView = (AmigoListView) findViewById(R.id.prelistened_list);
        mLoadLayout = (LinearLayout) findViewById(R.id.loadLayout);
        mLayoutGoToOrder = (LinearLayout) findViewById(R.id.layout_go_to_order);
        mReload = (TextView) findViewById(R.id.reload);
        // The header is inflated once and reused. It is added to the ordered list only when a
        // loaded list is shown, and removed again for an empty or other-SIM state.
        mHeaderLayout = (LinearLayout) mInflater.inflate(
                R.layout.cmcc_ordered_number_header, null);
        mHeaderTextView = (TextView) mHeaderLayout
                .findViewById(R.id.phoneNumber);
        mReload.setOnClickListener(this);
        mOrderedListView.setOnTouchListener(this);
        mOrderedListView.setOnScrollListener(this);
        mPrelistenedTab.setOnClickListener(this);
        mOrderedTab.setOnClickListener(this);
        // Starts on the prelisten tab, matching the initial isPrelistenedSelect and mCurView.
        resetTabSelect(true);
        mPrelistenedListView.setVisibility(View.VISIBLE);
        mLayoutGoToOrder.setVisibility(View.GONE);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("curView", mCurView);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-running the tab switch rebuilds visibility. For the ordered tab this repeats SIM
        // detection: with two SIMs the slot dialog appears again, and with one SIM the list is
        // requested again because the caches of a new instance are empty.
        mCurView = savedInstanceState.getInt("curView");
        switch (mCurView) {
        case 0:
            showPrelisten();
            break;
        case 1:
            showOrder();
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        YouJuAgent.onResume(this);
        // Counts one review event on every resume, not only on first creation.
        YoujuStatisticsUtils.onEvent(getApplicationContext(),
                "ReviewListened", null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        YouJuAgent.onPause(this);
        MediaPlayerManager mediaMgr = MediaPlayerManager
                .getInstance(getApplicationContext());
        // Stops any prelisten playback so audio does not continue after the screen leaves the
        // foreground.
        if (mediaMgr.mediaPlayerStarted()) {
            mediaMgr.stopPlay(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GnRingtoneApp.getInstance().removeActivity(this);
        // The adapter exists only when onCreate found prelisten rows.
        if (mPrelistenAdapter != null) {
            mPrelistenAdapter.destroy();
        }
        // Releases the shared player as the screen goes away.
        MediaPlayerManager.getInstance(this).releaseMediaPlayer();
    }

    private void resetTabSelect(boolean isPrelisten) {
        mPrelistenedTab.setSelected(isPrelisten);
        mOrderedTab.setSelected(!isPrelisten);
    }

    /**
     * Created during construction on the main thread, so it runs there and applies the results
     * posted by the request and timer threads.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case EVENT_GET_TONEINFO_BY_IMSI:
                RequestInfo requestInfo = (RequestInfo) msg.obj;
                String curImsi = requestInfo.getImsi();
                String curNumber = requestInfo.getNumber();
                HashMap<String, ResponseInfo> imsiResponseInfoMap = requestInfo
                        .getImsiResponseInfoMap();
                ResponseInfo responseInfo = imsiResponseInfoMap.get(curImsi);
                // Drops stale results. If the user requested SIM A and then chose SIM B, A's
                // result arrives with curImsi A while lastRequestImsi is B, so it is ignored and
                // only B's result updates the views.
                if (lastRequestImsi.equals(curImsi)) {
                    mReload.setVisibility(View.GONE);
                    // A null response means the request failed. The toast shows regardless of tab,
                    // but the reload link appears only when the ordered tab is active.
                    if (responseInfo == null) {
                        Toast.makeText(CmccPrelistenOrderedActivity.this,
                                R.string.network_exception, Toast.LENGTH_SHORT)
                                .show();
                        mLoadLayout.setVisibility(View.GONE);
                        if (!isPrelistenedSelect) {
                            mReload.setVisibility(View.VISIBLE);
                            mLayoutGoToOrder.setVisibility(View.GONE);
                            mPrelistenedListView.setVisibility(View.GONE);
                            mOrderedListView.setVisibility(View.GONE);
                        }
                        return;
                    }
                    // For an empty list, the prompt appears only if the prelisten list is hidden
                    // and the slot dialog is not open. The marker lets later selections of this
                    // SIM skip the request.
                    if (responseInfo.getToneInfoList().size() == 0) {
                        mLoadLayout.setVisibility(View.GONE);
                        mLayoutGoToOrder
                                .setVisibility(mPrelistenedListView
                                        .getVisibility() == View.VISIBLE ? View.GONE
                                        : View.VISIBLE);
                        if (isInSelectCardMode) {
                            mLayoutGoToOrder.setVisibility(View.GONE);
                        }
                        ((TextView) mLayoutGoToOrder
                                .findViewById(R.id.promt_text))
                                .setText(R.string.cmcc_prompt_go_to_order);
                        mEmptyListImsi.put(curImsi, EMPTY_DATA_PROMPT_ORDER);
                        return;
                    }
                    mOrderedAdapter = new CmccOrderedAdapter(responseInfo.getToneInfoList(),
                                    CmccPrelistenOrderedActivity.this);
                    // Caches the adapter so a later selection of this IMSI reuses it.
                    mImsiAdapterMap.put(curImsi, mOrderedAdapter);
                    String numberText = curNumber + getString(R.string.ordered_phone_number);
                    mHeaderTextView.setText(numberText);
                    // The header is added only once, because it stays attached across adapter
                    // changes.
                    if (mOrderedListView.getHeaderViewsCount() == 0) {
                        mOrderedListView.addHeaderView(mHeaderLayout);
                    }
                    mImsiNumberMap.put(curImsi, numberText);
                    // If the user went back to the prelisten tab while loading, the list stays
                    // hidden but the adapter is still cached.
                    mOrderedListView
                            .setVisibility(isPrelistenedSelect ? View.GONE
                                    : View.VISIBLE);
                    mOrderedListView.setAdapter(mOrderedAdapter);
                    mLoadLayout.setVisibility(View.GONE);
                    // A fresh list starts with the header shown, then schedules its hide.
                    isHeaderVisible = true;
                    startScrollAnimation();
                }
                break;
            case EVENT_UPDATE_BUTTON_SELECT:
                // The value comes from the slot dialog's dismiss listener: true keeps the ordered
                // tab, false returns to the prelisten tab.
                Boolean isMultiSimSelected = (Boolean) msg.obj;
                if (isMultiSimSelected) {
                    resetTabSelect(false);
                    mPrelistenedListView.setVisibility(View.GONE);
                } else {
                    resetTabSelect(true);
                    mPrelistenedListView.setVisibility(View.VISIBLE);
                }
                break;
            case EVENT_HIDE_LIST_TOP:
                // Scrolls the header off over 1000 ms only if no touch or scroll cleared the flag
                // while the timer ran.
                if (isHeaderVisible) {
                    mOrderedListView.smoothScrollBy(mHeaderHeight, 1000);
                }
                // Allows the next timer to be started.
                isEnd = true;
                break;
            default:
                break;
            }

        }
    };

    private int dp2px(int dp, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 49 dp at density 1.5
        // gives 73.5 + 0.5 = 74.
        return (int) (dp * scale + 0.5f);
    }

    private void startScrollAnimation() {
        // isEnd allows one pending hide timer at a time. The handler sets it back to true when the
        // timer fires. After 3000 ms the list scrolls down by mHeaderHeight to hide the header,
        // unless a touch or scroll has cleared isHeaderVisible.
        if (isEnd) {
            isEnd = false;
            // The sleep runs off the main thread. An interruption is ignored, so the hide message
            // is still posted, just earlier.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception e) {
                    }
                    Message msg = mHandler.obtainMessage();
                    msg.what = EVENT_HIDE_LIST_TOP;
                    msg.sendToTarget();
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.set_history:
            // A tab click is ignored when that tab is already active, so repeated taps do not
            // reload or reopen the slot dialog.
            if (isPrelistenedSelect) {
                showOrder();
            }
            break;
        case R.id.prelisten_history:
            if (!isPrelistenedSelect){
                showPrelisten();
            }
            break;
        case R.id.reload:
            mReload.setVisibility(View.GONE);
            mLoadLayout.setVisibility(View.VISIBLE);
            // Retries with the IMSI from the last showOrder or slot choice.
            startGetToneInfoList(imsi);
            break;
        default:
            break;
        }
    }

    private void showOrder() {
        mCurView = 1;
        YoujuStatisticsUtils.onEvent(getApplicationContext(),
                "ReviewSet", null, null);
        // 先停止播放试听的铃声
        MediaPlayerManager mediaMgr = MediaPlayerManager
                .getInstance(getApplicationContext());
        if (mediaMgr.mediaPlayerStarted()) {
            mediaMgr.stopPlay(true);
        }
        mPrelistenedListView.setVisibility(View.GONE);
        mLayoutGoToOrder.setVisibility(View.GONE);
        // The header counts as visible again so the next hide timer can act.
        isHeaderVisible = true;
        resetTabSelect(false);
        isPrelistenedSelect = false;
        List<TelephonyUtils.MySimInfo> cmccSimList = TelephonyUtils
                .getMySimInfoList(CmccPrelistenOrderedActivity.this);
        // Exactly one SIM loads directly, and exactly two opens a slot dialog. Any other count,
        // including zero, is treated as having no SIM.
        int count = cmccSimList.size();
        switch (count) {
        case ONE_SIM_CARD:
            imsi = cmccSimList.get(0).mImsi;
            // A single SIM without an IMSI reverts to the prelisten tab, showing the list or the
            // no-prelisten prompt.
            if (imsi == null) {
                Toast.makeText(CmccPrelistenOrderedActivity.this,
                        R.string.toast_no_sim_card, Toast.LENGTH_SHORT).show();
                isPrelistenedSelect = true;
                resetTabSelect(true);
                if (mPrelistenAdapter != null) {
                    mLayoutGoToOrder.setVisibility(View.GONE);
                    mPrelistenedListView.setVisibility(View.VISIBLE);
                } else {
                    mLayoutGoToOrder.setVisibility(View.VISIBLE);
                    ((TextView) mLayoutGoToOrder
                            .findViewById(R.id.promt_text))
                            .setText(R.string.cmcc_no_prelistened);
                }
                return;
            }
            mPrelistenedListView.setVisibility(View.GONE);
            mOrderedListView.setVisibility(View.VISIBLE);
            // An empty cache means no list has been loaded yet. The empty marker then avoids
            // repeating a request that already returned nothing.
            if (mImsiAdapterMap.size() == 0) {
                if (mEmptyListImsi.containsKey(imsi)
                        && mEmptyListImsi.get(imsi) == EMPTY_DATA_PROMPT_ORDER) {
                    mLayoutGoToOrder.setVisibility(View.VISIBLE);
                    ((TextView) mLayoutGoToOrder
                            .findViewById(R.id.promt_text))
                            .setText(R.string.cmcc_prompt_go_to_order);
                    return;
                }
                mLoadLayout.setVisibility(View.VISIBLE);
                startGetToneInfoList(imsi);
            } else {
                // Reuses the cached adapter for this IMSI and restarts the header hide timer.
                mOrderedListView.setAdapter(mImsiAdapterMap.get(imsi));
                mLoadLayout.setVisibility(View.GONE);
                mLayoutGoToOrder.setVisibility(View.GONE);
                isHeaderVisible = true;
                startScrollAnimation();
            }
            break;
        case DOUBLE_SIM_CARD:
            AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(
                    CmccPrelistenOrderedActivity.this);
            builder.setTitle(R.string.select_slot);
            final View view = mInflater.inflate(
                    R.layout.main_select_mnc_layout, null);
            TextView firstSim = (TextView) view.findViewById(R.id.first_text);
            TextView secondSim = (TextView) view.findViewById(R.id.second_text);
            firstSim.setText(getString(R.string.slot_one));
            secondSim.setText(getString(R.string.slot_two));
            LinearLayout first = (LinearLayout) view
                    .findViewById(R.id.first_item);
            LinearLayout second = (LinearLayout) view
                    .findViewById(R.id.second_item);

            first.setOnClickListener(mDialogListener);
            second.setOnClickListener(mDialogListener);

            builder.setView(view);
            mSelectSlotDialog = builder.create();
            mSelectSlotDialog.show();
            // Set after show() and cleared by the dismiss listener, so it covers the whole time
            // the dialog is open.
            isInSelectCardMode = true;
            mSelectSlotDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // A slot pick sets isMultiSimSelected first, so the ordered tab stays
                            // active. Dismissal by back key or outside touch leaves it false and
                            // returns to the prelisten tab.
                            isPrelistenedSelect = !isMultiSimSelected;
                            Message msg = mHandler.obtainMessage();
                            msg.what = EVENT_UPDATE_BUTTON_SELECT;
                            // Tab and list visibility are updated through the handler on the main
                            // thread.
                            msg.obj = isMultiSimSelected;
                            msg.sendToTarget();
                            // Both flags are reset so the next dialog starts clean.
                            isMultiSimSelected = false;
                            isInSelectCardMode = false;
                        }
                    });
            break;
        default:
            // Zero detected SIMs or more than two end here and revert to the prelisten tab.
            Toast.makeText(CmccPrelistenOrderedActivity.this,
                    R.string.toast_no_sim_card, Toast.LENGTH_SHORT).show();
            isPrelistenedSelect = true;
            resetTabSelect(true);
            if (mPrelistenAdapter != null) {
                mLayoutGoToOrder.setVisibility(View.GONE);
                mPrelistenedListView.setVisibility(View.VISIBLE);
            } else {
                mLayoutGoToOrder.setVisibility(View.VISIBLE);
                ((TextView) mLayoutGoToOrder.findViewById(R.id.promt_text))
                        .setText(R.string.cmcc_no_prelistened);
            }
            break;
        }
    }
    
    private void showPrelisten() {
        mCurView = 0;
        MediaPlayerManager mediaMgr = MediaPlayerManager
                .getInstance(getApplicationContext());
        if (mediaMgr.mediaPlayerStarted()) {
            mediaMgr.stopPlay(true);
        }
        isPrelistenedSelect = true;
        resetTabSelect(true);
        // Hides a reload link left by a failed ordered load so it does not show on the prelisten
        // tab.
        mReload.setVisibility(View.GONE);
        mOrderedListView.setVisibility(View.GONE);
        mLoadLayout.setVisibility(View.GONE);
        if (mPrelistenAdapter != null) {
            mLayoutGoToOrder.setVisibility(View.GONE);
            mPrelistenedListView.setVisibility(View.VISIBLE);
        } else {
            mLayoutGoToOrder.setVisibility(View.VISIBLE);
            ((TextView) mLayoutGoToOrder.findViewById(R.id.promt_text))
                    .setText(R.string.cmcc_no_prelistened);
        }
    }

    /**
     * Runs the ordered-list request and a number lookup on a new thread, then posts one
     * EVENT_GET_TONEINFO_BY_IMSI message with the IMSI, the response and the number.
     */
    private void startGetToneInfoList(final String imsi) {
        Thread t = new Thread() {
            @Override
            public void run() {
                // Set before the network call, so a slower earlier request for another IMSI is
                // dropped by the handler.
                lastRequestImsi = imsi;
                ResponseInfo responseInfo = mRequestService
                        .getOrderedRingList(RingToneUtils.getCmccServerUrl(),
                                imsi);
                // The number stays empty when the list is null or empty, or when every prelisten
                // call fails.
                String mobileNum = "";
                if (responseInfo != null) {
                    ArrayList<ToneInfo> toneInfoList = responseInfo.getToneInfoList();
                    if (toneInfoList != null && toneInfoList.size() > 0) {
                        // The mobile number is taken from a prelisten call on the first ordered
                        // tone.
                        String toneId = toneInfoList.get(0).getToneId();
                        // A null or whitespace-only tone id is replaced by the fallback id before
                        // the call.
                        if (toneId == null || "".equals(toneId.trim())) {
                            toneId = TONEID;
                        }
                        CmccCrbtResponse.CrbtPrelistenResponse responseCommon = (CmccCrbtResponse.CrbtPrelistenResponse) mRequestService
                                .prelistenCrbt(RingToneUtils.getCmccServerUrl(),
                                        imsi, toneId);
                        if (responseCommon != null) {
                            mobileNum = responseCommon.getMobileNum();
                            // If the first call returns no number, it is retried once with the
                            // fallback id.
                            if (mobileNum == null) {
                                responseCommon = (CmccCrbtResponse.CrbtPrelistenResponse) mRequestService
                                        .prelistenCrbt(RingToneUtils
                                                .getCmccServerUrl(), imsi, TONEID);
                                if (responseCommon != null) {
                                    mobileNum = responseCommon.getMobileNum();
                                }
                            }
                        } else {
                            // A failed first call is also retried once with the fallback id.
                            responseCommon = (CmccCrbtResponse.CrbtPrelistenResponse) mRequestService
                                    .prelistenCrbt(
                                            RingToneUtils.getCmccServerUrl(),
                                            imsi, TONEID);
                            if (responseCommon != null) {
                                mobileNum = responseCommon.getMobileNum();
                            }
                        }
                    }
                }
                Message msg = mHandler.obtainMessage();
                msg.what = EVENT_GET_TONEINFO_BY_IMSI;
                RequestInfo info = new RequestInfo();
                HashMap<String, ResponseInfo> map = new HashMap<String, ResponseInfo>();
                // Keyed by the same imsi the handler reads back with getImsi(). A null
                // responseInfo is stored as is and means the request failed.
                map.put(imsi, responseInfo);
                info.setImsiResponseInfoMap(map);
                // Becomes the header prefix in the handler, so an empty number gives a header with
                // just the suffix.
                info.setNumber(mobileNum);
                info.setImsi(imsi);
                msg.obj = info;
                msg.sendToTarget();
            }
        };
        t.start();
    }

    private View.OnClickListener mDialogListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The SIM list is read again at click time; the first and second items map to indexes
            // 0 and 1.
            final List<TelephonyUtils.MySimInfo> list = TelephonyUtils
                    .getMySimInfoList(CmccPrelistenOrderedActivity.this);
            switch (view.getId()) {
            case R.id.first_item:
                mSelectSlotDialog.dismiss();
                isMultiSimSelected = true;
                imsi = list.get(0).mImsi;
                break;
            case R.id.second_item:
                mSelectSlotDialog.dismiss();
                isMultiSimSelected = true;
                imsi = list.get(1).mImsi;
                break;
            default:
                // Any other view closes the dialog with no IMSI chosen, and the dismiss listener
                // returns to the prelisten tab.
                mSelectSlotDialog.dismiss();
                imsi = "";
                return;
            }
            // An empty IMSI from the SIM entry changes nothing beyond the dialog.
            if (!"".equals(imsi)) {
                mPrelistenedListView.setVisibility(View.GONE);
                mOrderedListView.setVisibility(View.VISIBLE);
                // Uses the cache when it holds two SIMs, or one SIM that is the chosen one. With
                // cache {A} and choice B, the size is 1 and B is missing, so it falls through to
                // the empty check or a load.
                if (mImsiAdapterMap.size() != 0
                        && (mImsiAdapterMap.size() != 1 || mImsiAdapterMap
                                .containsKey(imsi))) {
                    // Marks this IMSI as current so a pending result for the other SIM is ignored.
                    lastRequestImsi = imsi;
                    String strNumber = mImsiNumberMap.get(imsi);
                    mHeaderTextView.setText(strNumber);
                    if (mOrderedListView.getHeaderViewsCount() == 0) {
                        mOrderedListView.addHeaderView(mHeaderLayout);
                    }
                    mOrderedListView.setAdapter(mImsiAdapterMap.get(imsi));
                    mLoadLayout.setVisibility(View.GONE);
                    mLayoutGoToOrder.setVisibility(View.GONE);
                    isHeaderVisible = true;
                    startScrollAnimation();
                } else if (mEmptyListImsi.containsKey(imsi)
                        && mEmptyListImsi.get(imsi) == EMPTY_DATA_PROMPT_ORDER) {
                    // The number header is removed and the list cleared, so the other SIM's rows
                    // and number do not show under the prompt.
                    if (mOrderedListView.getHeaderViewsCount() == 1) {
                        mOrderedListView.removeHeaderView(mHeaderLayout);
                    }
                    mOrderedListView.setAdapter(null);
                    mLayoutGoToOrder.setVisibility(View.VISIBLE);
                    ((TextView) mLayoutGoToOrder.findViewById(R.id.promt_text))
                            .setText(R.string.cmcc_prompt_go_to_order);
                    // Marks this IMSI as current, so a pending result for the other SIM cannot
                    // replace the prompt.
                    lastRequestImsi = imsi;
                } else {
                    // When the cache holds only the other SIM's list, its rows and header are
                    // cleared before the spinner shows.
                    if (mImsiAdapterMap.size() == 1
                            && !mImsiAdapterMap.containsKey(imsi)) {
                        if (mOrderedListView.getHeaderViewsCount() == 1) {
                            mOrderedListView.removeHeaderView(mHeaderLayout);
                        }
                        mOrderedListView.setAdapter(null);
                    }
                    mLoadLayout.setVisibility(View.VISIBLE);
                    startGetToneInfoList(imsi);
                }
            }
        }
    };

    /**
     * Empty; the scroll-state callback below does all the work.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only when the list comes to rest at the top does the header count as visible again,
        // which restarts the hide timer. Stopping further down or any active scroll cancels the
        // pending hide.
        if (scrollState == SCROLL_STATE_IDLE) {
            if (view.getFirstVisiblePosition() == 0) {
                isHeaderVisible = true;
                startScrollAnimation();
            } else {
                isHeaderVisible = false;
            }
        } else {
            isHeaderVisible = false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            // A touch that starts or moves cancels any pending hide scroll.
            isHeaderVisible = false;
            break;
        }
        // Returns false so the list still receives and handles the touch itself.
        return false;
    }
}
