/*
 * Runs a background service that, on each start, marks the SIM and CMCC environment flags in the
 * "sim_info" preferences as not done. Five seconds later it sets "sim_init" back to "true" and
 * calls CmccEnvInterfaceUtil.initCMCCEnv. onCreate builds a background HandlerThread whose looper
 * ServiceHandler uses, so the delayed work runs off the main thread, and onDestroy quits that
 * looper. Each onStartCommand posts its own delayed message without removing earlier ones, so
 * several starts within the delay lead to several initialisation calls.
 */
package com.obtatec.ringtone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.obtatec.ringtone.cmcc.CmccEnvInterfaceUtil;

public class CheckSimService extends Service {
    private static final String TAG = "CheckSimService";

    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;

    private static final int MSG_CHECK_SIM = 100;

    //延迟5秒后再执行SIM检查和移动环境初始化
    private static final int DELAYED_TIME = 5000; 

	private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_CHECK_SIM:
                Log.d(TAG, "ServiceHandler,  handleMessage MSG_CHECK_SIM");
                // Flags are stored as the strings "true" and "false", not booleans, and commit
                // writes them synchronously on this background thread.
                SharedPreferences.Editor editor = getSharedPreferences("sim_info", Context.MODE_PRIVATE).edit();
                editor.putString("sim_init", "true");
                editor.commit();
                CmccEnvInterfaceUtil.initCMCCEnv(CheckSimService.this, false);
                break;
    
            default:
                break;
            }
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();

        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Quitting drops messages still queued, so a check posted less than five seconds before
        // destruction never runs.
        mServiceLooper.quit();
    }
    
    /** 
     * 重置SIM初始化标识，延迟后再调用initCMCCEnv
     */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences.Editor editor = getSharedPreferences("sim_info", Context.MODE_PRIVATE).edit();
        Log.d(TAG, "onStartCommand called");
        editor.putString("sim_init", "false"); //一开始的正在执行开机初始化操作时，Init标识需要变为false
        
        // The four environment flags are committed while holding CmccEnvInterfaceUtil.mLock, so
        // code that takes the same lock cannot run in the middle of this write.
        synchronized (CmccEnvInterfaceUtil.mLock) { 
            editor.putString("cmcc_env_init_done", "false");
            editor.putString("sim_init_success", "false");
            editor.putString("sim1_init_success", "false");
            editor.putString("sim2_init_success", "false");
            editor.commit();
        }
        // The message goes to the background looper made in onCreate, so onCreate must have run
        // first.
        Message msg = mServiceHandler.obtainMessage(MSG_CHECK_SIM);
        mServiceHandler.sendMessageDelayed(msg, DELAYED_TIME);
        return super.onStartCommand(intent, flags, startId);
    }
}
