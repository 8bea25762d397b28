/*
 * Main screen that lets the user choose between the bell screen and an operator ringtone screen by
 * touching one of two halves of a shared background. onCreate reads the SIM operators once to pick
 * the ringtone title. On first launch it shows a consent dialog; otherwise it calls doAnimationEnd
 * directly. doAnimationEnd starts statistics and the upgrade check, and with no SIM it jumps
 * straight to BellActivity and finishes. Otherwise the touch listener splits taps along a
 * diagonal, reads the SIM state again on release and opens the matching operator screen, asking
 * through a dialog when two different operators are present.
 */
package com.obtatec.ringtone;

import amigoui.app.AmigoActionBar;
import amigoui.app.AmigoActivity;
import amigoui.app.AmigoAlertDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.appupgrade.common.FactoryAppUpgrade;
import com.obtatec.appupgrade.common.IGnAppUpgrade;
import com.obtatec.ringtone.bell.BellActivity;
import com.obtatec.ringtone.cmcc.TelephonyUtils;
import com.obtatec.ringtone.unicom.UnicomRingtoneActivity;
import com.obtatec.ringtone.utils.DownloadBitmapUtils;
import com.obtatec.ringtone.utils.RingToneUtils;
import com.obtatec.ringtone.utils.SharedPreferenceUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;
import com.umeng.analytics.MobclickAgent;
import com.youju.statistics.YouJuAgent;

/**
 * Description:主界面
 * 
 */
public class MainActivity extends AmigoActivity implements View.OnClickListener {
    private static final String TAG = "MainActivityTag";

    private TextView mRingTitle, mBellTitle; // 手机睿铃和来电彩铃
    private ImageButton mAboutButton; // 关于按钮
    private View mRootView;
    /**
     * Set on ACTION_DOWN by the diagonal test and read on ACTION_UP to choose the target screen.
     */
    boolean touchBellArea = false;
    /**
     * Time of the last accepted ACTION_DOWN, used to ignore presses less than 1000 ms apart.
     */
    private long  lastTime = 0;
    private Drawable mBellPress, mRingtonePress;
    private Drawable mNormal;

    private TelephonyUtils.SimState mSimState;
    private AmigoAlertDialog mSelectDialog;// 选择运行商时弹出的对话框
    /**
     * Ringtone title chosen in onCreate from the SIM operators. It stays null when no rule
     * matches.
     */
    private String mShowTitle;

    /**
     * Screen density, used to scale the 46 and 23 dp offsets of the touch diagonal.
     */
    private float mPhoneDensity;
    /**
     * Operator names of the two SIMs, filled by doubleSimState so that onClick can map the first
     * and second dialog items to indexes 0 and 1.
     */
    private String[] mSimList;// 选择运行商是使用的数组

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private static final int INSTALL_APK_REQUEST_CODE = 200;

    private AmigoActionBar mActionBar;
    private boolean isEnterbell;
    
    private static final int SIM_CARD_COUNT_ZERO = 0;
    private static final int SIM_CARD_COUNT_ONE = 1;
    private static final int SIM_CARD_COUNT_TWO = 2;

    // 检查更新回调
    private IGnAppUpgrade mAppUpgrade;
    /**
     * Upgrade events arrive here. States other than 1 and 3 are only logged.
     */
    private IGnAppUpgrade.CallBack mUpgradeCallBack = new IGnAppUpgrade.CallBack() {
        @Override
        public void onDownLoading(int total, int downLoaded, String path) {
        }
        
        @Override
        public void onError(int errCode, String reason) {
            Log.d(TAG, "mUpgradeCallBack, onError error = " + errCode);
        }
        
        @Override
        public void onOperationStateChange(int state, String desc) {
            Log.d(TAG, "callback method  onOperationStateChange(), the state is (  " + state + "   )");
            switch (state) {
            // new version found
            case 1:
                showNewVersionDialog();
                break;
            // download complete
            case 3:
                // installApk yields a Runnable that runs on its own thread.
                // INSTALL_APK_REQUEST_CODE identifies the install request.
                new Thread(mAppUpgrade.installApk(MainActivity.this, INSTALL_APK_REQUEST_CODE)).start();
                break;
            }
        }
        
    };
    
    public void showNewVersionDialog() {
        // Any failure while building or showing the dialog is caught and only printed, so the
        // upgrade prompt cannot crash the screen.
        try {
        	AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(this, 6);
            builder.setTitle(R.string.upgrade_new_version_title);
            builder.setMessage(mAppUpgrade.getReleaseNote());
            builder.setPositiveButton(R.string.upgrade_background, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Choosing to upgrade starts the download on a new thread. Its completion is
                    // handled as state 3 in mUpgradeCallBack.
                    new Thread(mAppUpgrade.downLoadApk()).start();
                }
            });
            builder.setNegativeButton(R.string.upgrade_later, null);
            builder.create().show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
        	int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// The view size is cached on the first touch, once the layout has been measured.
				if (ringtoneBellWidth == 0 || ringtoneBellHeight == 0) {
				    ringtoneBellWidth = v.getWidth();
				    ringtoneBellHeight = v.getHeight();
				}
				float x1 = event.getX();
				
				long curTime = System.currentTimeMillis();
				// A second press within one second marks the gesture broken. lastTime is not
				// updated, so the window counts from the last accepted press, and the matching
				// ACTION_UP only restores the background.
				if (curTime - lastTime < 1000) {
				    isBreak = true;
				    return true;
				}
				lastTime = curTime;
				isBreak = false;
				float y1 = event.getY();
				// diagonal line splitting the bell area (upper) from the ringtone area (lower)
				double y2 = ((46 * mPhoneDensity) / ringtoneBellWidth) * x1 + ringtoneBellHeight/2 - 23 * mPhoneDensity;
				if (y1 > y2) {
					touchBellArea = false;
				} else {
					touchBellArea = true;
				}
				if (touchBellArea) {
				    mRootView.setBackground(mBellPress);
				} else {
				    mRootView.setBackground(mRingtonePress);
				}
				break;
			case MotionEvent.ACTION_UP:
			    // The pressed background is reset on every release, including broken taps.
			    mRootView.setBackground(mNormal);
			    if (!isBreak) {
    	            if (touchBellArea) {
    	                YoujuStatisticsUtils.postOrderEvent(mContext, "enterRing");
    	                startActivity(BellActivity.class);
    	            }else{
    	                // The SIM state is read again at release time rather than reusing the one
    	                // from onCreate.
    	                mSimState = TelephonyUtils.analyseSIMcard(mContext);
    	                int size = mSimState.simlist.size();
    	                Log.i(TAG, "onClick,sim size="+size);
    	                // Counts above two match no case and do nothing.
    	                switch (size) {
    	                    case SIM_CARD_COUNT_ZERO:
    	                        noSimCardToast();
    	                        break;
    	                    case SIM_CARD_COUNT_ONE:
    	                        oneSimState(mSimState.simlist.get(0));
    	                        break;
    	                    case SIM_CARD_COUNT_TWO:
    	                        doubleSimState(mSimState);
    	                        break;
    	                }
    	            }
			    }
                break;
            default:
                break;
            }
            return true;
        }

    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mActionBar = getAmigoActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setLogo(R.drawable.navigation_back);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        
        mContext = getApplicationContext();
        mLayoutInflater = getLayoutInflater();
        setContentView(R.layout.main_activity);
        
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);  
        mPhoneDensity = metric.density;
        
        mRootView = findViewById(R.id.root_layout);
        mAboutButton = (ImageButton) findViewById(R.id.about_button);
        mAboutButton.setOnClickListener(this);
        mRingTitle = (TextView) findViewById(R.id.ringtone_text);
        mBellTitle = (TextView) findViewById(R.id.bell_text);

        // Only the title and the no-SIM flag are derived here. The chosen title is shown later by
        // doAnimationEnd.
        mSimState = TelephonyUtils.analyseSIMcard(mContext);
        int simSize = mSimState.simlist.size();
        switch (simSize) {
            case SIM_CARD_COUNT_ZERO:
                // With no SIM the main screen is skipped: doAnimationEnd opens BellActivity and
                // finishes this activity.
                isEnterbell = true;
                break;
            case SIM_CARD_COUNT_ONE:
                makeOneSimTitle(mSimState.simlist.get(0));
                break;
            case SIM_CARD_COUNT_TWO:
                makeDoubleSimTitle(mSimState);
                break;
        }
        
        mBellPress = getResources().getDrawable(R.drawable.main_bell_press);
        mRingtonePress = getResources().getDrawable(R.drawable.main_ringtone_press);
        mNormal = getResources().getDrawable(R.drawable.main_normal);
        mRootView.setBackground(mNormal);
        
        // Statistics, the upgrade check and touch handling all wait for doAnimationEnd. On first
        // launch it is deferred until the user accepts the dialog.
        boolean firstEnter = SharedPreferenceUtils.isFirstTimeEnterApp(mContext);
        if (firstEnter) {
            showUserConfirmDialog();
        } else {
            doAnimationEnd();
        }
    }
    
    /**
     * Runs only after consent. UMENG_STATISTICS is set last, so the first onResume before consent is
     * not reported.
     */
    private void doAnimationEnd() {
        YouJuAgent.onResume(mContext);
        YoujuStatisticsUtils.firstLaunch(mContext);

        mAppUpgrade = FactoryAppUpgrade.getGnAppUpgrade();
        mAppUpgrade.initial(mUpgradeCallBack, getApplicationContext(), this.getPackageName());
        // The version check runs on its own thread and reports through mUpgradeCallBack, which may
        // show the new-version dialog.
        new Thread(mAppUpgrade.checkApkVersion(true, false)).start();
        
        if (isEnterbell) {
            startActivity(BellActivity.class);
            finish();
        } else {
            // Touch is enabled only on this path, so the screen ignores touches until
            // doAnimationEnd has run.
            mRootView.setOnTouchListener(mOnTouchListener);
            mAboutButton.setVisibility(View.VISIBLE);
            mBellTitle.setVisibility(View.VISIBLE);
            mRingTitle.setVisibility(View.VISIBLE);
            mRingTitle.setText(mShowTitle);
            RingToneUtils.getUserFeedback(this);
        }
        YoujuStatisticsUtils.UMENG_STATISTICS = true;
    }
    
    private void showUserConfirmDialog() {
        AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(this);
        builder.setTitle(R.string.user_confirm_dialog_title);
        builder.setMessage(R.string.user_confirm_dialog_message);

        View view = mLayoutInflater.inflate(R.layout.user_confirm_dialog, null);
        final CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
        builder.setView(view);
        
        // The dialog cannot be dismissed without a choice: accept continues and return closes the
        // screen.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.user_confirm_dialog_go, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Consent is stored only when the box is ticked, but accepting continues into
                // doAnimationEnd either way.
                if (cb.isChecked()) {
                    SharedPreferenceUtils.saveFirstTimeEnterApp(mContext);
                }
                
                doAnimationEnd();
            }
        });
        
        builder.setNegativeButton(R.string.user_confirm_dialog_return_app, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_button:
                startActivity(AboutActivity.class);
                break;
            // These ids belong to the operator dialog built by doubleSimState, which filled
            // mSimList before showing it.
            case R.id.first_item:
                mSelectDialog.dismiss();
                oneSimState(mSimList[0]);
                break;
            case R.id.second_item:
                mSelectDialog.dismiss();
                oneSimState(mSimList[1]);
                break;
            default:
                break;
        }
        
    }

    private void startActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }
    
    private void noSimCardToast() {
        Toast.makeText(mContext, R.string.toast_no_sim_card,Toast.LENGTH_SHORT).show();
    }
    
    private void makeOneSimTitle(String name) {
        // Telecom SIMs share the CMCC ringtone title. Any other name leaves mShowTitle unchanged.
        if ("cmcc".equals(name) || "telecom".equals(name)) {
            mShowTitle = getString(R.string.cmcc_ringtone_text);
        } else if ("unicom".equals(name)) {
            mShowTitle = getString(R.string.unicom_ringtone_text);
        }
    }
    
    private void makeDoubleSimTitle(TelephonyUtils.SimState simState) {
        String oneName = simState.simlist.get(0);
        String twoName = simState.simlist.get(1);
        // Two SIMs of the same operator behave like one. Otherwise CMCC or telecom on either card
        // wins: cmcc plus unicom gives the CMCC title, and only two different names that are
        // neither CMCC nor telecom give the unicom title.
        if (oneName.equals(twoName)) {
            makeOneSimTitle(oneName);
        } else if ("cmcc".equals(oneName) || "cmcc".equals(twoName)
                || "telecom".equals(oneName) || "telecom".equals(twoName)) {
            mShowTitle = getString(R.string.cmcc_ringtone_text);
        } else {
            mShowTitle = getString(R.string.unicom_ringtone_text);
        }
    }

    /**
     * Maps an operator name to its display label, or to an empty string for an unknown name.
     */
    private String makeupName(String name) {
        String sim = "";
        if ("cmcc".equals(name)) {
            sim = getString(R.string.cmcc_ringtone);
        } else if ("unicom".equals(name)) {
            sim = getString(R.string.unicom_ringtone);
        } else if ("telecom".equals(name)) {
            sim = getString(R.string.telecom_ringtone);
        }
        return sim;
    }
    
    private void doubleSimState(TelephonyUtils.SimState simState) {
        String oneName = simState.simlist.get(0);
        String twoName = simState.simlist.get(1);
        // Two SIMs from the same operator open that operator's screen directly, without asking.
        if (oneName.equals(twoName)) {
            oneSimState(oneName);
        } else {
            mSimList = new String[2];
            mSimList[0] = oneName;
            mSimList[1] = twoName;
            String first = makeupName(oneName);
            String second = makeupName(twoName);

            AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(this);
            builder.setTitle(R.string.select_rintone_house);
            View view = mLayoutInflater.inflate(R.layout.main_select_mnc_layout, null);
            TextView firstView = (TextView) view.findViewById(R.id.first_text);
            TextView secondView = (TextView) view.findViewById(R.id.second_text);
            firstView.setText(first);
            secondView.setText(second);
            LinearLayout secondItem = (LinearLayout) view.findViewById(R.id.second_item);
            LinearLayout firstItem = (LinearLayout) view.findViewById(R.id.first_item);
            // Both items use this activity's onClick, which dismisses mSelectDialog and opens the
            // chosen operator's screen.
            secondItem.setOnClickListener(this);
            firstItem.setOnClickListener(this);
            builder.setView(view);
            mSelectDialog = builder.create();
            mSelectDialog.show();
        }
            
    }
    
    private void oneSimState(String simName) {
        if ("cmcc".equals(simName)) {
            startActivity(CmccRingtoneActivity.class);
        } else if ("unicom".equals(simName)) {
            startActivity(UnicomRingtoneActivity.class);
        } else if ("telecom".equals(simName)) {
        }
    }

    /**
     * Size of the touched root view, filled on the first ACTION_DOWN and used by the diagonal
     * test.
     */
    int ringtoneBellWidth;
    int ringtoneBellHeight;
    /**
     * True while the current gesture was rejected by the one-second guard. It is checked on
     * ACTION_UP to skip navigation.
     */
    private boolean isBreak = false; 
    @Override
    protected void onResume() {
        super.onResume();
        // The Umeng session is reported only after doAnimationEnd has set the flag. onPause checks
        // the same flag.
        if (YoujuStatisticsUtils.UMENG_STATISTICS) {
            MobclickAgent.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (YoujuStatisticsUtils.UMENG_STATISTICS) {
            MobclickAgent.onPause(this);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the upgrade helper obtained in doAnimationEnd and deletes the locally saved
        // spread bitmaps.
        FactoryAppUpgrade.destoryGnAppUpgrade();
        
        DownloadBitmapUtils.deleteLocalSpreadBitmap(this);
    }
}
