/*
 * Shows the about screen: the app's version label, a link to the clause screen, a link to
 * feedback, and a button that runs an upgrade check. The check, download and install steps run as
 * Runnables from the IGnAppUpgrade object on new threads and report back through mUpgradeCallBack.
 * Errors go through mHandler, while state changes update the button and dialogs directly. When the
 * install state is reached, the current versionName goes into map and a package-added receiver is
 * registered, which adds the new versionName and sends an Upgrade statistics event.
 */
package com.obtatec.ringtone;

import amigoui.app.AmigoAlertDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.appupgrade.common.FactoryAppUpgrade;
import com.obtatec.appupgrade.common.IGnAppUpgrade;
import com.obtatec.ringtone.feedback.ConversationActivity;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.HashMap;
import java.util.Map;

public class AboutActivity extends BaseActivity {
    private static final String TAG = "AboutActivityTag";
    private ImageButton mBackButton;
    private TextView mTitleText;
    private TextView mClause;
    private TextView mUserQuestion;
    private LinearLayout mCheckButton;
    private ProgressBar mCheckBuffer;
    private TextView mCheckText;
    private TextView mCurrentVersion;
    /**
     * When true, a no-new-version result is silent and leaves the button as it is; the button's
     * click handler sets it to false.
     */
    private boolean isAutoCheck = false;
    private static final int EVENT_UPDATE_UI = 0;
    private View.OnClickListener mUserQuestionClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(AboutActivity.this,ConversationActivity.class);
            startActivity(intent);
        }
    };
    /**
     * Created during field initialisation on the thread that constructs the activity, the main
     * thread, so messages from onError show the toast and reset the button there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_UPDATE_UI:
                    Toast.makeText(mContext, R.string.upgrade_error, Toast.LENGTH_SHORT).show();
                    resetCheckUpgradeButton();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(R.string.about_title);
        this.setContentView(R.layout.about_activity);
        
        // The factory's upgrade object is destroyed before one is fetched and initialised with
        // this activity's callback and package name; onDestroy makes the same destroy call.
        FactoryAppUpgrade.destoryGnAppUpgrade();
        mAppUpgrade = FactoryAppUpgrade.getGnAppUpgrade();
        mAppUpgrade.initial(mUpgradeCallBack, mContext , this.getPackageName());
        
        mClause = (TextView)findViewById(R.id.clause);
        mUserQuestion = (TextView)findViewById(R.id.user_question);
        addIntentLink(mClause, getString(R.string.user_clause));
        
        mUserQuestion.setOnClickListener(mUserQuestionClick);
      
        mCurrentVersion = (TextView) findViewById(R.id.about_current_version);
        mCheckButton = (LinearLayout) findViewById(R.id.check_upgrade);
        mCheckBuffer = (ProgressBar) findViewById(R.id.check_upgrade_progress);
        mCheckText = (TextView) findViewById(R.id.check_text);
        String version = getVersion();
        // getVersion returns an empty string when the version cannot be read, so the label then
        // shows only its prefix text.
        mCurrentVersion.setText(getString(R.string.about_current_version) + version);
        
        mCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	YoujuStatisticsUtils.onEvent(mContext, "CheckNewVersion", null, null);
                // Disabling the button and showing the progress bar block a second check until
                // resetCheckUpgradeButton runs, which happens on an error code from 100 to 106, on
                // state 1, and on state 2 while isAutoCheck is false.
                mCheckButton.setEnabled(false);
                mCheckBuffer.setVisibility(View.VISIBLE);
                mCheckText.setText(R.string.doing_check_upgrade);
                new Thread(mAppUpgrade.checkApkVersion(false, false)).start();
                isAutoCheck = false;
            }
        });
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	YoujuStatisticsUtils.onEvent(mContext, "About", null, null);
    }
    /**
     * Spans the whole text, from 0 to its length, with an IntentSpan; the LinkMovementMethod is
     * what passes touches on the text to the span's onClick.
     */
    private void addIntentLink(TextView txt, String text) {
        SpannableString sp = new SpannableString(text);
        sp.setSpan(new IntentSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt.setText(sp);
        txt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    class IntentSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            Intent intent = new Intent();
            intent.setClass(AboutActivity.this, ClauseActivity.class);
            startActivity(intent);
        }
    }

    private IGnAppUpgrade mAppUpgrade;
    private IGnAppUpgrade.CallBack mUpgradeCallBack = new IGnAppUpgrade.CallBack() {

        @Override
        public void onDownLoading(int progress, int total, String appName) {
        }

        @Override
        public void onError(int error, String appName) {
            Log.d(TAG, "mUpgradeCallBack, onError " + "error = " + error);
            // Only codes 100 through 106 reach the UI, via an EVENT_UPDATE_UI message; any other
            // code is just logged.
            switch (error) {
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106: {
                Message msg = new Message();
                msg.what = EVENT_UPDATE_UI;
                mHandler.sendMessage(msg);
                break;
            }
            default:
                break;
            }
        }

        @Override
        public void onOperationStateChange(int state, String appName) {
            Log.d(TAG, "callback method  onOperationStateChange(), the state is (  " + state + "   )");
            // Ignores state changes once the activity is finishing, so no toast, dialog or
            // receiver is started for a closing screen.
            if (!isFinishing()) {
                switch (state) {
                // new version found
                case 1:
                    resetCheckUpgradeButton();
                    showNewVersionDialog();
                    break;

                // no new version
                case 2:
                    if (!isAutoCheck) {
                        Toast.makeText(mContext, R.string.upgrade_no_new_version, Toast.LENGTH_SHORT).show();
                        resetCheckUpgradeButton();
                    }
                    break;
      
                // apk downloaded, install it
                case 3:
                	
                	// map is shared with mReceiver: it is cleared here and given preversion, the
                	// version before install, if the package info can be read; a failed lookup
                	// just leaves preversion out.
                	map.clear();
                		
                	PackageManager manager;
                	PackageInfo info = null;
                	manager = getPackageManager();
                	try {
                	    info = manager.getPackageInfo(getPackageName(), 0);
                        String version = info.versionName;
                        map.put("preversion", version);	
                	} catch(Exception e) {
                		
                	}
        
        	 	     // Package broadcasts carry a package: URI as their data, so the filter needs
        	 	     // the package scheme or PACKAGE_ADDED would not match.
        	 	     IntentFilter myFilter = new IntentFilter();
        	 		 myFilter.addAction("android.intent.action.PACKAGE_ADDED");
        	 		 myFilter.addDataScheme("package");
        	 		 registerReceiver(mReceiver, myFilter); 
 
                    // The receiver is registered before the install thread starts, so it is in
                    // place for the package-added broadcast.
                    new Thread(
                            mAppUpgrade.installApk(AboutActivity.this, 200))
                            .start();
                    break;
                default:
                    break;
                }
            }
        }
    };
    
    private Map<String, Object> map = new HashMap<String, Object>();
    
    /**
     * On a package-added broadcast, reads this app's versionName at that moment as sufversion and
     * sends the Upgrade event with map, which then holds both entries when each lookup succeeded.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

   	 @Override
   	 public void onReceive(Context context, Intent intent) {
   		PackageManager manager = getPackageManager();
	   	PackageInfo info = null;
	   	
	   	try {
	   	    info = manager.getPackageInfo(getPackageName(), 0);
	   	    String version = info.versionName;
	   	    map.put("sufversion", version);
	   	} catch(Exception e) {
	   	}
	   	
	   	YoujuStatisticsUtils.onEvent(mContext, "Upgrade", null, map);
   	     
   	 }
   	};

    /**
     * Puts the check button back in its idle state: enabled, progress hidden, original label.
     */
    private void resetCheckUpgradeButton() {
        mCheckButton.setEnabled(true);
        mCheckBuffer.setVisibility(View.GONE);
        mCheckText.setText(R.string.check_upgrade);

    }
    
    /**
     * The message is the release note from mAppUpgrade; the positive button starts the download on
     * a new thread, and the negative button has no listener, so it only dismisses.
     */
    public void showNewVersionDialog() {
        AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(this, 6);
        builder.setTitle(R.string.upgrade_new_version_title);
        builder.setMessage(mAppUpgrade.getReleaseNote());
        builder.setPositiveButton(R.string.upgrade_background, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new Thread(mAppUpgrade.downLoadApk()).start();
            }
        });
        builder.setNegativeButton(R.string.upgrade_later, null);
        builder.create().show();
    }

    /**
     * Returns the installed versionName, or an empty string when the package is not found or
     * versionName is null.
     */
    private String getVersion() {
        String version = "";
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo =packageManager.getPackageInfo(getPackageName(), 0);
            String v = packageInfo.versionName;
            if (v != null) {
                version = v;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FactoryAppUpgrade.destoryGnAppUpgrade();
        // The install receiver is registered only once the install state was reached.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
        }
    }


}
