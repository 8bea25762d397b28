/*
 * Hosts a ringtone screen as a view pager with a local list page and, outside picker mode, an
 * online web page whose script can ask the app to set or download a ring. The launching intent
 * decides the mode first, and that mode shapes the action bar, the pages, the tabs and the menu. A
 * ring picked on the web page goes through a choice dialog, an optional SIM-slot screen and a
 * background download. The download result comes back through a handler that updates both the
 * download table and the shared in-memory map. A local-list delete mode is toggled through the
 * action bar, the menu and the back key, and all three read the adapter's current mode.
 */
package com.obtatec.ringtone.bell;

import amigoui.app.AmigoActionBar;
import amigoui.app.AmigoAlertDialog;
import amigoui.widget.AmigoListView;

import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.GnRingtoneApp;
import com.obtatec.ringtone.MainActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.bell.diy.BellDiyListActivity;
import com.obtatec.ringtone.cmcc.RingInfo;
import com.obtatec.ringtone.database.KuYinDownloadHelper;
import com.obtatec.ringtone.database.KuYinDownloadMap;
import com.obtatec.ringtone.database.KuYinDownloadProvider;
import com.obtatec.ringtone.database.KuYinDownloadUtils;
import com.obtatec.ringtone.media.RingDownloadManager;
import com.obtatec.ringtone.settings.AudioProfileUtils;
import com.obtatec.ringtone.settings.SelectSlotActivity;
import com.obtatec.ringtone.settings.SettingUtils;
import com.obtatec.ringtone.utils.NetworkUtils;
import com.obtatec.ringtone.utils.PlatformUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Its views are built once in onCreate and never rebuilt; mode changes only swap the action bar
 * and the menu.
 */
public class BellActivity extends BaseActivity {
    private static final String TAG = "BellActivityTag";

    /**
     * Page loaded into the online tab's WebView in fillViewList.
     */
    public static final String KUYINH5_GN_CHANNEL = "http://m.diyring.cc/friend/YOUR_CHANNEL_ID";
    /**
     * Broadcast by show3GWifiAlert when the online tab is opened without a network.
     */
    private static final String ACTION_SHOW_WIFI_ALERT = "gn.android.intent.action.SHOW_3GWIFIALERT";
    /**
     * Pager and tab indices; the online page exists only when not launched as a picker, so index 1
     * is then absent.
     */
    private static final int ONLINE_TAB_POSITION = 1;
    private static final int LOCAL_TAB_POSITION = 0;
    private ViewPagerAdapter mViewPagerAdapter;
    private ViewPager mViewPager;
    private ArrayList<View> mViewList;
    private WebView mWebView;

    /**
     * Set once by parseIntent when the intent action is the system ringtone picker; read by almost
     * every setup and reset path.
     */
    private boolean isFromPicker;
    /**
     * Tracks the selected pager page; onKeyDown and the delete-batch menu item depend on it.
     */
    private int mCurrentTab = LOCAL_TAB_POSITION;

    private LocalBellListAdapter mLocalAdapter;
    private CheckBox mBatchCheckBox;
    private LinearLayout mHeaderLayout;
    private ContentResolver mResolver;
    private KuYinDownloadProvider mProvider;
    private KuYinDownloadMap mMap;
    /**
     * These picker extras are read from the intent in parseIntent.
     */
    public Uri mExistingUrl;
    public boolean mShowDefault;
    public Uri mDefaultUri;
    public int mRingType;
    /**
     * Last menu passed to onPrepareOptionsMenu, kept so mode and tab changes can rebuild it
     * directly.
     */
    private Menu menu;
    /**
     * Pairs the SelectSlotActivity launch in judgeIfDoubleSim with its result in onActivityResult.
     */
    private static final int DOUBLE_SLOT_REQUEST_CODE = 199;
    private boolean mShowSilent;
    /**
     * Item labels of the open choice dialog; processDialogItemClick maps the clicked index back
     * through this array, so it must match the dialog that was shown.
     */
    private String[] mRingSettingList;
    private DefaultWebChromeClient mDefaultClient;
    //全屏wap页面判断
    private boolean isVideoFullScreen = false;

    /**
     * The order matters: parseIntent must run before the action bar and page setup because both
     * read isFromPicker and mRingType, and fillViewList must run before initUIViews, which hands
     * mViewList to the pager adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bell_activity);
        mResolver = getContentResolver();
        mProvider = new KuYinDownloadProvider();
        mMap = KuYinDownloadMap.getInstance();
        // The downloaded-ring list is loaded off the UI thread; its result is held by the
        // RingDownloadManager singleton, not by this activity.
        new Thread() {
            @Override
            public void run() {
                RingDownloadManager.getInstance().getDownloadedRings(
                        mContext);
            }
        }.start();
        parseIntent();
        if (isFromPicker) {
            initDeleteActionBar(false);
        } else {
            initActionBar();
        }
        fillViewList();
        initUIViews();
        YoujuStatisticsUtils.postOrderEvent(mContext, "enterRing");
    }

    /**
     * Requeries the local list only when the adapter reports that its data changed while the
     * screen was away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reloadAudioData();
        YoujuStatisticsUtils.onEvent(getApplicationContext(), "UseRing" , null, null);
    }
    
    /**
     * Public entry that clears the local adapter's current play item; safe to call before the
     * adapter exists.
     */
    public void resetLocalStatus() {
        if (null != mLocalAdapter) {
            mLocalAdapter.resetCurrentPlayItem();
        }
    }

    /**
     * Only a picker launch changes state here; for any other action every picker field keeps its
     * default and isFromPicker stays false.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (null != action
                && action.equals(RingtoneManager.ACTION_RINGTONE_PICKER)) {
            mCurrentTab = LOCAL_TAB_POSITION;
            isFromPicker = true;
            mExistingUrl = intent
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
            // Default to true when the caller omits these flags.
            mShowDefault = intent.getBooleanExtra(
                    RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            mDefaultUri = intent
                    .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI);

            // Falls back to the system default ringtone setting when the caller gave no default
            // URI.
            if (null == mDefaultUri) {
                mDefaultUri = Settings.System.DEFAULT_RINGTONE_URI;
            }

            mShowSilent = intent.getBooleanExtra(
                    RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            // Type 0 when absent; the value is passed on to the local adapter and the application
            // singleton.
            mRingType = intent.getIntExtra(
                    RingtoneManager.EXTRA_RINGTONE_TYPE, 0);

            // On these platforms the default URI from the intent is replaced by the one
            // AudioProfileUtils gives for this ring type.
            if (PlatformUtils.getRomVersion().contains("rom4.2.12") || PlatformUtils.isCancelAudioProfile(this)) {
                mDefaultUri = AudioProfileUtils.getDefaultRingtone(this, mRingType);
            }
            GnRingtoneApp.getInstance().setPickerType(mRingType);
            Log.i(TAG, "mExistingUrl=" + mExistingUrl + ",mDefaultUri="
                    + mDefaultUri + ",mRingType=" + mRingType);
        }

    }

    /**
     * Builds both pages, but the web page joins mViewList only outside picker mode, so the pager
     * then has a single local page; the WebView is still created and loaded in picker mode.
     */
    private void fillViewList() {
        LinearLayout localLayout = (LinearLayout) mLayoutInflater.inflate(
                R.layout.bell_activity_local_layout, null);
        AmigoListView localListView = (AmigoListView) localLayout
                .findViewById(R.id.local_list);
        // The adapter starts its query at once and observes content changes; onDestroy unregisters
        // that observer.
        mLocalAdapter = new LocalBellListAdapter(this, isFromPicker);
        // In picker mode the list is limited to the requested ring type and may include a silent
        // entry.
        if (isFromPicker) {
            mLocalAdapter.setIncludeFlags(mRingType, mShowSilent);
        }
        mLocalAdapter.startQueryData();
        localListView.setAdapter(mLocalAdapter);
        mLocalAdapter.registerContentObserver();

        mViewList = new ArrayList<View>();
        mViewList.add(localLayout);
        FrameLayout webLayout = (FrameLayout) mLayoutInflater
                .inflate(R.layout.kuyin_h5, null);
        mWebView = (WebView) webLayout
                .findViewById(R.id.webview);
        // Script, DOM storage, zoom, wide viewport and plugins are enabled for the online ring
        // page; the text encoding default is GBK.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("GBK");
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setPluginsEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Kept in a field so the page change listener can close a full-screen video when the user
        // leaves the online tab.
        mDefaultClient = new DefaultWebChromeClient();
        mWebView.setWebChromeClient(mDefaultClient);
        mWebView.requestFocus();
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.loadUrl(KUYINH5_GN_CHANNEL);
        // Page script calls window.KuYinExt.setRing, which opens the download and setting dialog.
        mWebView.addJavascriptInterface(new KuYinExt(), "KuYinExt");
        if (!isFromPicker) {
            mViewList.add(webLayout);
        }

    }

    /**
     * Sets FLAG_LAYOUT_IN_SCREEN on the window while a web video is shown full screen.
     */
    private void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }

    /**
     * Clears the flag both on the copied attributes and through clearFlags, so the window layout
     * returns to normal.
     */
    private void quitFullScreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.loadUrl("javascript:KY.ine.stop()");
    }

    /**
     * Offers call and MMS items, and a third download item only when the ring is not already
     * downloaded, so a downloaded ring yields two items and a new one three.
     */
    private void showDownloadModeDialog(final String ringid, final String url,
            final String name) {
        final boolean downloaded = RingDownloadManager.getInstance()
                .isDownloaded(ringid);
        if (downloaded) {
            mRingSettingList = new String[] {
                    getString(R.string.dialog_radiobtn_phone_call),
                    getString(R.string.dialog_radiobtn_mms), };
        } else {
            mRingSettingList = new String[] {
                    getString(R.string.dialog_radiobtn_phone_call),
                    getString(R.string.dialog_radiobtn_mms),
                    getString(R.string.bell_setting_download) };
        }
        AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_setting_for_ring);
        builder.setItems(mRingSettingList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                processDialogItemClick(ringid,which, url, name, downloaded);
            }
        });
        builder.create().show();
    }

    /**
     * Resolves the clicked label to a ring type; a downloaded ring is set at once from its saved
     * file, while others go to the slot check (call or MMS) or to a plain download with profile
     * type -1.
     */
    private void processDialogItemClick(final String ringid,int clickPos,
            final String url, final String name, final boolean exist) {
        final int ringType = SettingUtils
                .getRingType(BellActivity.this, mRingSettingList[clickPos]);
        Log.i(TAG, "processDialogItemClick,ringType=" + ringType);
        // The saved path comes from the download manager's record for this ring id.
        if (exist) {
            String path = RingDownloadManager.getInstance()
                    .getDownloadRingInfo(ringid).mSavePath;
            Uri ringUri = SettingUtils.getRingtoneUri(mContext, path);
            SettingUtils.startSetRingTone(BellActivity.this, ringType, ringUri);
        } else {
            switch (ringType) {
            case AudioProfileUtils.RING_TYPE_VOICECALL:
            case AudioProfileUtils.RING_TYPE_MMS:
                judgeIfDoubleSim(ringType, ringid, url, name);
                break;
            case AudioProfileUtils.RING_TYPE_DOWNLOAD:
                // download only, no ringtone to set
                doDownloadAndSetting(ringid, name, url, -1);
                break;
            default:
                break;
            }
        }
    }

    /**
     * When the device has two slots and supports per-slot ringtones, the choice is deferred to
     * SelectSlotActivity with all ring data in extras; otherwise the ring type is mapped to a
     * profile type and the download starts directly.
     */
    private void judgeIfDoubleSim(int type, String ringid, String uri,
            String name) {
        boolean doubleSlot = AudioProfileUtils.isDoubleSlot() && AudioProfileUtils.ringToneGeminiSupport();
        if (doubleSlot) {
            Intent intent = new Intent(this, SelectSlotActivity.class);
            intent.putExtra("uri", uri);
            intent.putExtra("type", type);
            intent.putExtra("ringid", ringid);
            intent.putExtra("name", name);
            startActivityForResult(intent, DOUBLE_SLOT_REQUEST_CODE);
        } else {
            int profileType = AudioProfileUtils.getProfileRingType(type);
            doDownloadAndSetting(ringid, name, uri, profileType);
        }
    }

    /**
     * Synchronized on the activity around the network check and the start of one download; the
     * download runs on a new thread and reports back through mDownloadSettingHandler with the
     * given profileType, where -1 means download only.
     */
    private synchronized void doDownloadAndSetting(final String ringid,
            final String name, final String uri, final int profileType) {
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(mContext);
        if (!networkAvailable) {
            Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT)
                    .show();
        } else {
            showDownloadToast(name);
            // Marks the ring as downloading in the table and the map before the worker thread
            // starts.
            downloadStart(ringid, name, uri);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    KuYinDownloadUtils.downloadRing(mDownloadSettingHandler,
                            profileType, mContext, uri, name, ringid);
                }
            }).start();
        }
    }

    private void showDownloadToast(String name) {
        String toast = getResources().getString(R.string.kuyin_download_toast);
        toast = String.format(toast, name);
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Upserts the ring's row: exactly one existing row is reset to downloading with an empty save
     * path; otherwise a new row with name, URI and empty fields is inserted; then the in-memory
     * map entry is replaced. Any error is only printed.
     */
    private void downloadStart(final String ringId, final String name,
            final String uri) {
        try {
            Log.i(TAG,
                    "downloadStart------------------------------------");
            // Rows are keyed by ringId; the count check treats zero or several rows as absent and
            // inserts.
            Cursor c = mResolver
                    .query(KuYinDownloadProvider.CONTENT_URI,
                            null, "ringId=?",
                            new String[] { ringId }, null);
            ContentValues values = new ContentValues();
            // state: 1 = downloading
            if (null != c && c.getCount() == 1) {
                values.put("state", KuYinDownloadHelper.DOWNLOAD_STATE_DOWNLOADING);
                values.put("save_path", "");
                mResolver
                        .update(KuYinDownloadProvider.CONTENT_URI,
                                values, "ringId=?",
                                new String[] { ringId });
            } else {
                values.put("ringId", ringId);
                values.put("name", name);
                values.put("uri", uri);
                values.put("state", KuYinDownloadHelper.DOWNLOAD_STATE_DOWNLOADING);
                values.put("save_path", "");
                values.put("reserve", "");
                mResolver.insert(KuYinDownloadProvider.CONTENT_URI,
                        values);
            }
            if (null != c) {
                c.close();
            }
            RingInfo info = new RingInfo();
            info.mDownloadState = KuYinDownloadHelper.DOWNLOAD_STATE_DOWNLOADING;
            info.mId = ringId;
            info.mName = name;
            info.mSavePath = "";
            info.mUrl = uri;
            mMap.put(ringId, info);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the ring to the idle state in the table and in the shared map, so it can be offered
     * for download again.
     */
    private void downloadFail(final String ringId) {
        Log.i(TAG,
                "downloadFail------------------------------------");
        ContentValues values = new ContentValues();
        // state: 0 = not downloaded
        values.put("state", KuYinDownloadHelper.DOWNLOAD_STATE_IDLE);
        mResolver.update(KuYinDownloadProvider.CONTENT_URI, values,
                "ringId=?", new String[] { ringId });

        RingInfo ringInfo = mMap.get(ringId);
        ringInfo.mDownloadState = KuYinDownloadHelper.DOWNLOAD_STATE_IDLE;
        mMap.put(ringId, ringInfo);
    }

    /**
     * Derives the display name from the last path segment without its extension, for example
     * /sdcard/ring/abc.mp3 gives abc, then records the completion in the download manager, the
     * table and the map.
     */
    private void downloadComplete(final String ringId, final String savePath) {
        Log.i(TAG,
                "downloadComplete------------------------------------");
        String[] split = savePath.split("/");
        String name = split[split.length - 1];
        name = name.substring(0, name.lastIndexOf("."));
        RingInfo info = new RingInfo();
        info.mId = ringId;
        info.mName = name;
        info.mSavePath = savePath;
        RingDownloadManager.getInstance().kuyinDownloadComplete(ringId, info);
        ContentValues values = new ContentValues();
        values.put("save_path",
                savePath);
        // state: 2 = downloaded
        values.put("state", KuYinDownloadHelper.DOWNLOAD_STATE_DOWNLOADED);
        mResolver.update(KuYinDownloadProvider.CONTENT_URI, values,
                "ringId=?", new String[] { ringId });

        // The map entry is updated in place with the final state and path.
        RingInfo ringInfo = mMap.get(ringId);
        ringInfo.mDownloadState = KuYinDownloadHelper.DOWNLOAD_STATE_DOWNLOADED;
        ringInfo.mSavePath = savePath;
        mMap.put(ringId, ringInfo);
    }

    /**
     * Created on the UI thread with the activity, so results posted by the download thread are
     * handled on the main looper. A non-empty fail id marks a failure; otherwise the bundle
     * carries the success id, save path and URI, with the profile type in arg1.
     */
    private Handler mDownloadSettingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String failRingId = bundle.getString("fail");
            if (null != failRingId && !failRingId.isEmpty()) {
                downloadFail(failRingId);
                Toast.makeText(mContext, R.string.kuyin_download_fail,
                        Toast.LENGTH_SHORT).show();
            } else {
                String successRingId = bundle.getString("success");
                String savePath = bundle.getString("savePath");
                downloadComplete(successRingId, savePath);
                int profileType = msg.arg1;
                // Only a real profile type triggers setting the ring from the bundle's URI.
                if (profileType != -1) {// -1 表示只下载，不设置铃声
                    Uri uri = bundle.getParcelable("uri");
                    AudioProfileUtils.setRingTone(mContext, profileType, uri);
                    Toast.makeText(mContext, R.string.setting_success,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Only the slot screen's download result for request 199 starts a download; its extras carry
     * back the ring data and the chosen profile type, with -1 if none.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == SelectSlotActivity.RESULT_CODE_DOWNLOAD
                && requestCode == DOUBLE_SLOT_REQUEST_CODE) {
            int profileType = data.getIntExtra("profileType", -1);
            String ringid = data.getStringExtra("ringid");
            String name = data.getStringExtra("name");
            String uri = data.getStringExtra("uri");
            doDownloadAndSetting(ringid, name, uri, profileType);
        }

    }

    /**
     * Pages are the prebuilt views in mViewList; each page object is the view itself, so identity
     * comparison is enough.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        private List<View> mListViews;

        public ViewPagerAdapter(List<View> views) {
            mListViews = views;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the same cached view instance every time; destroyItem removes it without
            // discarding it.
            container.addView(mListViews.get(position));
            return mListViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mListViews.get(position));
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

    }

    /**
     * Bridge object the page script sees as KuYinExt; wno is the ring id passed to the download
     * and setting flow.
     */
    class KuYinExt {
        public void setRing(String wno, String url, String wname) {
            showDownloadModeDialog(wno, url, wname);
        }
    }

    /**
     * On the online tab with web history, back stops playback, goes back a page and leaves full
     * screen, and the key is consumed; otherwise normal key handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (mCurrentTab == ONLINE_TAB_POSITION && keyCode == KeyEvent.KEYCODE_BACK
                && mWebView.canGoBack()) {
            mWebView.loadUrl("javascript:KY.ine.stop()");
            mWebView.goBack();
            quitFullScreen();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 初始化actionbar
     */
    private void initActionBar() {
        // Tabbed action bar used outside picker mode; the indicator colour is white at alpha 0xcc,
        // that is 204 of 255.
        mActionBar.setDisplayShowCustomEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setNavigationMode(2);
        int b = Integer.parseInt("ff", 16);
        mActionBar.setIndicatorBackgroundColor(Color.argb(Integer.parseInt("cc", 16), b, b, b));
        mActionBar.show();
    }

    /**
     * 加入viewpager 初始化其他view
     */
    private void initUIViews() {
        // Needs mViewList from fillViewList; tabs are created from the adapter's page count.
        mViewPager = (ViewPager) findViewById(R.id.viewpager);

        mViewPagerAdapter = new ViewPagerAdapter(mViewList);
        mViewPager.setAdapter(mViewPagerAdapter);
        initTabs();
        mViewPager.setOnPageChangeListener(mPageChangeListener);
        boolean available = NetworkUtils.isNetworkAvailable(mContext);
        // Opens on the online page only with a network and outside picker mode; otherwise on the
        // local page.
        if (available && !isFromPicker) {// default display web
            mViewPager.setCurrentItem(ONLINE_TAB_POSITION);
        } else {// no network show local
            mViewPager.setCurrentItem(LOCAL_TAB_POSITION);
        }

    }

    /**
     * Adds one action bar tab per pager page.
     */
    private void initTabs() {
        String tabTitle[] = getResources().getStringArray(R.array.main_tab);
        if (tabTitle.length <= 0) {
            return;
        } else {
            for (int i = 0; i < mViewPagerAdapter.getCount(); i++) {
            AmigoActionBar.Tab tab = mActionBar.newTab();
            tab.setText(tabTitle[i]);
            tab.setTabListener(mTabListener);
            mActionBar.addTab(tab);
            }
        }
    }

    /**
     * Tab selection moves the pager, and the pager listener moves the tab back, which keeps the
     * two in step.
     */
    private AmigoActionBar.TabListener mTabListener = new AmigoActionBar.TabListener() {

        @Override
        public void onTabUnselected(AmigoActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabSelected(AmigoActionBar.Tab tab, FragmentTransaction ft) {
            int currentTabPosition = tab.getPosition();
            mViewPager.setCurrentItem(currentTabPosition);

        }

        @Override
        public void onTabReselected(AmigoActionBar.Tab tab, FragmentTransaction ft) {
        }
    };

    /**
     * Shows a web video in the separate video frame instead of the WebView and keeps
     * isVideoFullScreen in step with it.
     */
    class DefaultWebChromeClient extends WebChromeClient {

        private CustomViewCallback customViewCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            isVideoFullScreen = true;
            customViewCallback = callback;
            mWebView.setVisibility(View.GONE);
            FrameLayout video = (FrameLayout) findViewById(R.id.video);
            video.addView(view);
            // Locks portrait while the video is full screen; hiding restores user-chosen
            // orientation.
            BellActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setFullScreen();
        }

        @Override
        public void onHideCustomView() {
            // Clears the flag first so a later page change does not hide the video again.
            isVideoFullScreen = false;
            if (customViewCallback != null) {
                // Failures from the callback are ignored so the layout is always restored.
                try {
                    customViewCallback.onCustomViewHidden();
                } catch (Exception e) {
                }
            }
            BellActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            quitFullScreen();
            ((FrameLayout) findViewById(R.id.video)).removeAllViews();
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On every page change, delete mode is left, the tab and mCurrentTab are synced and the menu
     * is rebuilt, because the delete-batch item depends on the tab.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageSelected(int position) {
            if (mLocalAdapter.mCurrentMode == mLocalAdapter.DELETE_MODE) {// delete mode
                resetNormalMode();
            }
            mActionBar.setSelectedNavigationItem(position);
            mCurrentTab = position;
            if (menu != null) {
                onPrepareOptionsMenu(menu);
            }
            // stop audio
            if (position == ONLINE_TAB_POSITION) {
                // Entering the online tab calls stopCurrent, warns when offline and may broadcast
                // the wifi alert.
                stopCurrent();
                if (!NetworkUtils.isNetworkAvailable(mContext)) {
                    Toast.makeText(mContext, R.string.kuyin_no_network_toast, Toast.LENGTH_SHORT)
                            .show();
                }
                show3GWifiAlert();
            } else {
                // Leaving the online tab stops the page's playback, closes any full-screen video
                // and refreshes the local list if its data changed.
                if (mWebView != null) {
                    mWebView.loadUrl("javascript:KY.ine.stop()");
                    if (isVideoFullScreen) {
                        mDefaultClient.onHideCustomView();
                    }
                }
                reloadAudioData();
            }
        }

        // 视图滑动的时候
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Passes scroll progress to the action bar so its tab indicator follows the swipe.
            mActionBar.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Broadcasts the alert action with this package name only when no network is available.
     */
    private void show3GWifiAlert() {
        boolean available = NetworkUtils.isNetworkAvailable(mContext);
        if (!available) {// no network
            Intent intent = new Intent(ACTION_SHOW_WIFI_ALERT);
            intent.putExtra("appname", getPackageName());
            sendBroadcast(intent);
        }
    }

    /**
     * The changed flag is cleared before the requery, then the list is told to redraw.
     */
    private void reloadAudioData() {
        Log.i(TAG, " " + (mLocalAdapter == null) + "   " + mLocalAdapter.audioDataChanged());
        if (mLocalAdapter != null && mLocalAdapter.audioDataChanged()) {// force reload data
            Log.d(TAG, "reloadAudioData start");
            mLocalAdapter.setAudioDataStatus(false);
            mLocalAdapter.startQueryData();
            mLocalAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts an activity of the given class with no extras.
     */
    private void startActivity(@SuppressWarnings("rawtypes") Class clazz) {
        Intent intent = new Intent(this, clazz);
        startActivity(intent);
    }

    /**
     * Rebuilds the menu from scratch each time and keeps a reference for later manual rebuilds.
     * Normal mode uses the online bell menu without search, with picker mode also dropping diy and
     * online bell; delete mode enables delete only when at least one item is selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        menu = optionsMenu;
        optionsMenu.clear();
        MenuInflater inflater = getMenuInflater();
        if (mLocalAdapter.mCurrentMode == mLocalAdapter.NORMAL_MODE) {// normal mode
            inflater.inflate(R.menu.online_bell, optionsMenu);
            optionsMenu.removeItem(R.id.search);
            if(isFromPicker){
                optionsMenu.removeItem(R.id.diy);
                optionsMenu.removeItem(R.id.online_bell);
            } else {
                optionsMenu.findItem(R.id.diy).setVisible(true);
            }

            MenuItem item = optionsMenu.findItem(R.id.delete_batch);
            item.setVisible(true);
            // Batch delete applies to the local list, so it is shown always but enabled only on
            // the local tab.
            item.setEnabled(mCurrentTab == LOCAL_TAB_POSITION);

        } else {
            inflater.inflate(R.menu.bell_delete_mode, optionsMenu);
            MenuItem item = optionsMenu.findItem(R.id.delete);
            item.setEnabled(mLocalAdapter.getDeleteList().size() > 0);
        }
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        // Switches the action bar first, then the adapter mode, then rebuilds the menu so it reads
        // the new mode.
        case R.id.delete_batch:// enter delete mode
            initDeleteActionBar(true);
            mLocalAdapter.setCurrentMode(mLocalAdapter.DELETE_MODE);
            onPrepareOptionsMenu(menu);
            break;

        case R.id.diy:
            startActivity(BellDiyListActivity.class);
            break;
        case R.id.online_bell:
            startActivity(DownloadListActivity.class);
            break;
        case R.id.delete:
            showDeleteConfirmDialog();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog checkbox state goes to the adapter's batch delete; when deletion finishes the
     * screen returns to normal mode.
     */
    private void showDeleteConfirmDialog() {
        AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(this);
        builder.setTitle(R.string.local_delete_title);
        View view = mLayoutInflater.inflate(R.layout.bell_local_delete_dialog, null);
        final CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
        builder.setView(view);
        builder.setPositiveButton(R.string.local_delete_button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mLocalAdapter.startBatchDelete(cb.isChecked(),
                        new LocalBellListAdapter.OnBatchDeleted() {
                            @Override
                            public void onBatchDeleted() {
                                resetNormalMode();
                            }
                        });

            }
        });
        builder.setNegativeButton(R.string.local_delete_button_no, null);
        builder.create().show();
    }

    /**
     * Picker mode restores its own custom bar; otherwise the tabbed bar comes back, then the menu
     * is rebuilt.
     */
    private void resetNormalStatus() {
        if (isFromPicker) {
            initDeleteActionBar(false);
        } else {
            initActionBar();
        }
        onPrepareOptionsMenu(menu);
    }

    /**
     * Serves two bars: with delete false it is the picker's title bar, with a more-rings link that
     * opens MainActivity and closes this screen, and no batch checkbox; with delete true it is the
     * delete-mode bar with the batch checkbox and a count title.
     */
    private void initDeleteActionBar(boolean delete) {
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setNavigationMode(4);
        mActionBar.setDisplayShowCustomEnabled(true);
        View view = mLayoutInflater.inflate(R.layout.actionbar_deletemode, null);
        mBatchCheckBox = (CheckBox) view.findViewById(R.id.checkbox_batch);
        TextView tv = (TextView) view.findViewById(R.id.more_ring);
        if (!delete) {
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(MainActivity.class);
                    finish();
                }
            });
            mBatchCheckBox.setVisibility(View.GONE);
        }
        mBatchCheckBox.setOnClickListener(mCheckClickListener);
        // The custom view sits at the right edge, vertically centred, with the configured right
        // margin.
        AmigoActionBar.LayoutParams param = new AmigoActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        int space = getResources().getDimensionPixelSize(R.dimen.action_bar_right_padding);
        param.rightMargin = space;
        mActionBar.setCustomView(view, param);
        mActionBar.setLogo(R.drawable.navigation_back);
        mActionBar.setOnBackClickListener(mActionBarBackClick);
        // The count title starts at zero, for example replacing %d with 0.
        if (delete) {
            mActionBar.setTitle(getString(R.string.actionbar_delete_count).replace("%d", "" + 0));
        } else {
            mActionBar.setTitle(getString(R.string.online_my_bell));
        }
        mActionBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.title_background_my_ringtone));
        mActionBar.show();
    }

    /**
     * Sets the adapter mode before rebuilding the bar and menu, since both read it.
     */
    private void resetNormalMode() {
        mLocalAdapter.setCurrentMode(mLocalAdapter.NORMAL_MODE);
        this.resetNormalStatus();
    }

    /**
     * In delete mode the bar's back control leaves delete mode; otherwise it acts as the back key.
     */
    private View.OnClickListener mActionBarBackClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mLocalAdapter.mCurrentMode == mLocalAdapter.DELETE_MODE) {// delete mode

                resetNormalMode();
            } else {
                onBackPressed();
            }
        }
    };
    /**
     * Checks or clears every item through the adapter, then shows the new selection size in the
     * title.
     */
    private View.OnClickListener mCheckClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean checked = mBatchCheckBox.isChecked();
            mLocalAdapter.onBatchCheckChanged(checked);
            setActionBarTitle(mLocalAdapter.getDeleteList().size());
        }
    };

    /**
     * Replaces %d in the title with the count, for example 3, and rebuilds the menu so the delete
     * item follows the selection.
     */
    public void setActionBarTitle(int count) {
        mActionBar.setTitle(getString(R.string.actionbar_delete_count).replace("%d", count + ""));
        onPrepareOptionsMenu(menu);
    }

    /**
     * The checkbox exists only after initDeleteActionBar has run, hence the null check.
     */
    public void setActionBarBatchChecked(boolean check) {
        if (null != mBatchCheckBox) {
            mBatchCheckBox.setChecked(check);
        }
    }

    /**
     * Delete mode consumes back to return to normal mode instead of closing the screen.
     */
    @Override
    public void onBackPressed() {
        if (mLocalAdapter.mCurrentMode == mLocalAdapter.DELETE_MODE) {// delete mode
            resetNormalMode();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Releases the adapter's mount receiver and the content observer registered in fillViewList.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLocalAdapter != null) {
            mLocalAdapter.unregisterMountReceiver();
            mLocalAdapter.unregisterContentObserver();
        }
    }

}
