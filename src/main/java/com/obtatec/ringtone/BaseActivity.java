/*
 * Supplies the shared setup for the app's activities: request-token and result-code constants, an
 * async handler, server URLs, the shared media player manager, and spread image sizes computed
 * from display metrics. Each instance joins the app's activity list in onCreate and leaves it on
 * finish or destroy. A connectivity receiver calls refreshView, empty here, on every network
 * change, and pausing stops any current playback. AutoSlideRunnable moves a subclass's Gallery
 * forward one item per period unless the user changed the selection.
 */
package com.obtatec.ringtone;

import amigoui.app.AmigoActionBar;
import amigoui.app.AmigoActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.obtatec.ringtone.cmcc.AsyncHandler;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.utils.RingToneUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;
import com.umeng.analytics.MobclickAgent;
import com.youju.statistics.YouJuAgent;

public class BaseActivity extends AmigoActivity implements RefreshView {

    /**
     * Request tokens are grouped by hundreds, Unicom at 100, CMCC at 200, bell at 300 and spread
     * at 400, so tokens of different groups never share a value.
     */
    public static final int TOKEN_QUERY_BELL_NEW = 300;
    public static final int TOKEN_PRELISTEN_BELL = 301;
    public static final int TOKEN_DOWNLOAD_BELL = 302;

    public static final int TOKEN_CMCC_LIST_BY_CHART = 200;
    public static final int TOKEN_CMCC_LIST_BY_TAG = 201;
    public static final int TOKEN_CMCC_RING_PRELISTEN = 202;

    public static final int TOKEN_UNICOM_LIST_BY_CHART = 100;
    public static final int TOKEN_UNICOM_LIST_BY_CLASS = 101;
    public static final int TOKEN_UNICOM_QUERY_VALID_AND_PRICE = 102;
    public static final int TOKEN_UNICOM_QUERY_VALID_AND_PRICE_ORDER = 103;
    public static final int TOKEN_UNICOM_OPEN_NO_VERIFYCODE = 104;
    public static final int TOKEN_UNICOM_CHECK_OPEN = 105;
    public static final int TOKEN_UNICOM_SET_DEFAULT = 106;
    public static final int TOKEN_UNICOM_QUERY_DEFAULT = 107;
    public static final int TOKEN_UNICOM_GET_ORDERED_LIST = 108;

    public static final int TAG_ID_BELL_SPREAD = -1;
    public static final int TAG_ID_CMCC_SPREAD = -2;
    public static final int TAG_ID_UNICOM_SPREAD = -3;
    public static final int TAG_ID_UNICOM_SEARCH = -4;
    public static final int TAG_ID_CMCC_SEARCH = -5;

    public static final String SPREAD_TYPE_BELL = "0";
    public static final String SPREAD_TYPE_CMCC = "1";
    public static final String SPREAD_TYPE_UNICOM = "2";

    public static final String SPREAD_ACTION_TYPE_APP = "0";
    public static final String SPREAD_ACTION_TYPE_NET = "1";

    public static final String SPREAD_RESOLUTION = "560*320";

    public static final int TOKEN_BELL_GET_SPREAD_INFO = 400;
    public static final int TOKEN_CMCC_GET_SPREAD_INFO = 401;
    public static final int TOKEN_UNICOM_GET_SPREAD_INFO = 402;
    public static final int TOKEN_BELL_GET_SPREAD_LIST = 403;
    public static final int TOKEN_CMCC_GET_SPREAD_LIST = 404;
    public static final int TOKEN_UNICOM_GET_SPREAD_LIST = 405;
    public static final int TOKEN_START_UNICOM_SEARCH = 406;
    public static final int TOKEN_START_CMCC_SEARCH = 407;

    public static final int CMCC_RECOMMEND_NEW_ID = 1;
    public static final int CMCC_RANKING_ID = 2;
    public static final int UNICOM_RECOMMEND_NEW_ID = 3;
    public static final int UNICOM_RANKING_ID = 4;
    public static final String TAGS_PROFILES = "tags_cmcc.xml";

    public static final String AUTO_LOGIN_FILE = "auto_login";
    public static final String AUTO_LOGIN_KEY = "auto_number";

    /**
     * Milliseconds between auto-slide steps, used as the postDelayed delay.
     */
    protected static final int GALLERY_AUTO_SLIDE_SPACE = 5000;

    public static final String RES_CODE_SUCCESS = "000000";
    public static final String RES_CODE_SPREAD_SUCCESS = "200";
    public static final String RES_SERVER_BUSINESS = "100002";
    public static final String RES_NO_DEFAULT = "400029";
    public static final String RES_VERIFYCODE_OUTOFDATE = "770002";
    public static final String CMCC_RING_NOT_FOUND = "999002";
    public static final String CARRIER_UNICOM = "cu";

    public String mBannerId;
    public String mCurWord;
    public Context mContext;
    public AsyncHandler mAsyncHandler;
    public String mServerUrl;
    public String mCmccServerUrl;
    public int SPREAD_COUNT_MIN = 3;
    protected int mWindowWidth;
    protected int mSpreadImageWidth;
    protected int mSpreadImageHeight;
    protected int mSpreadActivityImageHeight;
    protected AmigoActionBar mActionBar;
    protected Gallery mGallery;
    protected LayoutInflater mLayoutInflater;
    protected MediaPlayerManager mMediaManager;
    protected IntentFilter mFilter;
    protected boolean isNeedRefresh = false;
    /**
     * Cleared in onResume and set in onPause, so it is true exactly while the activity is paused.
     */
    public boolean isPause = false;

    public static final String UNICOM_IMSI_FIRST_KEY = "imsi_1";
    public static final String UNICOM_IMSI_SECOND_KEY = "imsi_2";

    protected AutoSlideRunnable mGalleryAutoSlide;
    /**
     * Created with the activity on the main thread, so auto-slide runs touch the gallery there.
     */
    protected Handler mGalleryAutoSlideHandler = new Handler();

    private static final String TAG = "BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GnRingtoneApp.getInstance().addActivity(this);
        // The application context, not the activity, is what the async handler and the media
        // manager receive here.
        mContext = getApplicationContext();
        mGalleryAutoSlide = new AutoSlideRunnable();
        mAsyncHandler = new MyAsyncHandler(mContext);
        mServerUrl = RingToneUtils.getGionServerUrl();
        mCmccServerUrl = RingToneUtils.getCmccServerUrl();
        mLayoutInflater = this.getLayoutInflater();
        mMediaManager = MediaPlayerManager.getInstance(mContext);

        mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy; each CONNECTIVITY_ACTION broadcast calls
        // refreshView, which subclasses override.
        this.registerReceiver(mReceiver, mFilter);

        mActionBar = getAmigoActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setLogo(R.drawable.navigation_back);

        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        GnRingtoneApp.getInstance().setDisplayMetric(metric);

        mWindowWidth = metric.widthPixels;
        // At density 3.0 these are 330 and 1032 pixels.
        mSpreadImageHeight = dp2px(110, this);
        mSpreadImageWidth = dp2px(344, this);
        // Keeps the 110:344 ratio of the window width; multiplying before the integer division
        // keeps precision, e.g. 1080 * 110 / 344 gives 345.
        mSpreadActivityImageHeight = metric.widthPixels * 110 / 344;
    }

    protected int dp2px(int dp, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 before the cast rounds to the nearest pixel, e.g. 110 dp at density 2.75 is
        // 302.5, which becomes 303.
        int px = (int) (dp * scale + 0.5f);

        return px;
    }

    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                refreshView();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;

        // Throwable is caught so that an analytics failure cannot break onResume. Umeng is called
        // only when UMENG_STATISTICS is set.
        try {
            YouJuAgent.onResume(this);
            if (YoujuStatisticsUtils.UMENG_STATISTICS) {
                MobclickAgent.onResume(this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
        try {
            YouJuAgent.onPause(this);
            if (YoujuStatisticsUtils.UMENG_STATISTICS) {
                MobclickAgent.onPause(this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Any playback stops whenever the activity pauses, once the media manager reports it is
        // initialised.
        stopCurrent();
    }

    protected void stopCurrent() {
        if (mMediaManager.isInitialised()) {
            mMediaManager.stopPlay(true);
        }
    }

    /**
     * Inflates the list footer without a parent and sets its loading text; callers attach it
     * themselves.
     */
    protected View createFooterView() {
        View footView = mLayoutInflater.inflate(R.layout.bell_online_list_footer, null);
        TextView loadTxt = (TextView) footView.findViewById(R.id.downloading);
        loadTxt.setText(getString(R.string.downloading));
        return footView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // Releases the shared media player when this activity is destroyed.
        MediaPlayerManager.getInstance(this).releaseMediaPlayer();
        GnRingtoneApp.getInstance().removeActivity(this);
    }

    @Override
    public void refreshView() {
    }

    @Override
    public void finish() {
        super.finish();
        // The activity leaves the app's list on finish(), and at the latest in onDestroy. It was
        // added in onCreate.
        GnRingtoneApp.getInstance().removeActivity(this);
    }

    class MyAsyncHandler extends AsyncHandler {

        public MyAsyncHandler(Context context) {
            super(context);
        }
    }

    /**
     * Each run compares the gallery's selection with the position it last recorded: if the user
     * moved it, the new position is only recorded; if not, the gallery advances one item. E.g.
     * from 2, an unchanged selection moves to 3, while a swipe to 5 records 5 and waits a period.
     */
    private class AutoSlideRunnable implements Runnable {
        private int mAutoPos;

        @Override
        public void run() {
            if (mGallery != null) {
                int select = mGallery.getSelectedItemPosition();
                if (select != mAutoPos) {
                    mAutoPos = select;
                } else {
                    mAutoPos = select + 1;
                    // A selection of -1, the position reported with nothing selected, gives 0 and
                    // is not applied.
                    if (mAutoPos > 0) {
                        mGallery.setSelection(mAutoPos, true);
                    }
                }
                // Reschedules itself every GALLERY_AUTO_SLIDE_SPACE while mGallery is set; a run
                // with no gallery stops the cycle.
                mGalleryAutoSlideHandler.postDelayed(this, GALLERY_AUTO_SLIDE_SPACE);
            }
        }
    }
}
