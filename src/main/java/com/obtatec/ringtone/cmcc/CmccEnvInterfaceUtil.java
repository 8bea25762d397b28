package com.obtatec.ringtone.cmcc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cmsc.cmmusic.init.InitCmmInterface;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.utils.NetworkUtils;

import java.util.Hashtable;

/**
 * 本类提供初始化环境，网络连接等工具
 */
public class CmccEnvInterfaceUtil {
	private static final String TAG = "CmccEnvInterfaceUtil";
	private static final int MSG_INIT_SIM = 100;

	private static Context mContext;
	private static InitHandler mHandler;
	private static Looper mLooper;
	/**
	 * Cleared by a user-triggered init and set again when that init ends, whatever its result.
	 * While it is false, calls only show a toast.
	 */
	private static boolean mRetryEnabled = true;
	public static Object mLock = new Object();

	public interface ENV_OP_TYPE {
		int INIT_CMCC_ENV = 100;
		int CHECK_CMCC_ENV = 101;
	}

	private static boolean initSuccess = false;

	/**
	 * 初始化CMCC环境，耗时的初始化工作在工作线程中进行
	 * @param context context
	 * @param fromUserAction 是否来自用户操作
	 */
	public static synchronized void initCMCCEnv(Context context, boolean fromUserAction) {
		if (!mRetryEnabled) {
			Log.d(TAG, "the retry times is out, toast and return");
			Toast.makeText(context, context.getResources().getString(R.string.initing_try_later), Toast.LENGTH_SHORT).show();
			return;
		}

		if (fromUserAction) {
			mRetryEnabled = false;
			Toast.makeText(context, R.string.initing_try_later,	Toast.LENGTH_SHORT).show();
		}

		mContext = context;

		//开启工作线程，并让时间循环，后面的耗时操作都在该线程中进行
		HandlerThread thread = new HandlerThread(TAG,
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mLooper = thread.getLooper();
		mHandler = new InitHandler(mLooper);
		Message msg = mHandler.obtainMessage(MSG_INIT_SIM);
		mHandler.sendMessage(msg);

	}

	/**
	 * Requires an available network and at least one SIM reported by TelephonyUtils.
	 */
	private static boolean simCanInit(Context context) {
		Log.i(TAG,"network ="+NetworkUtils.isNetworkAvailable(context));
		Log.i(TAG,"sim size ="+TelephonyUtils.getMySimInfoList(context).size());
		return (NetworkUtils.isNetworkAvailable(context) && (TelephonyUtils
				.getMySimInfoList(context).size() > 0));

	}
	
	public static boolean simInitSuccess() {
		return initSuccess;		
	}

	//这个方法在工作线程中执行
	private static void initCore() {
		//1、判断能否初始化
		if (!simCanInit(mContext)) {
			Log.d(TAG,
					"sim cannot init because of no network or no cmcc sims");
			// Quitting the looper lets this one-shot thread end on every path out of initCore.
			if (mLooper != null) {
				mLooper.quit();
			}

			mContext = null;
			mRetryEnabled = true;
			return;
		}
		
		//2、开始初始化，初始化状态为false
		initSuccess = false;
		Hashtable<String, String> result = InitCmmInterface.initCmmEnv(mContext);
		handleCmccInitResult(mContext, result);
		
		if (mLooper != null) {
			mLooper.quit();	
		}
		mContext = null;
	}
	
	private static void handleCmccInitResult(Context context, Hashtable<String, String> result) {
		
		// 解析初始化返回结果
		Log.i(TAG,"handleCmccInitResult------------------------------");
		// mContext is cleared after init, so a late call does nothing.
		if (mContext == null) {
			return;
		}
		int simCount = TelephonyUtils.getMySimInfoList(context)
				.size();
		
		Log.i(TAG,"initResult="+(result== null));
		
		if (result != null && result.size() != 0) {
			String code = result.get("code");
			String description = result.get("desc");
			String detail = result.get("detail");
			Log.d(TAG, "handleCmccInitResult, code = " + code + ", description = "
					+ description + ", detail =" + detail + ", sim count = " + simCount);
			mRetryEnabled = true;
			/*
			 * if code == 5, we need to toast to the user that the init is being
			 * executed, should advise the user to try it later
			 */
			if (code.equals("5")) {
				Toast.makeText(context, R.string.initing_try_later, Toast.LENGTH_SHORT)
						.show();
			} else {
				// One SIM succeeds on code "0". Two SIMs need detail such as "0 0", where both
				// codes must be "0"; a detail without the space holds no second code and fails.
				// Any other SIM count, or an empty detail, leaves initSuccess unchanged.
				if (simCount == 1) {
					initSuccess = "0".equals(code);
				} else if (simCount == 2 && !TextUtils.isEmpty(detail)) {
					// detail中两张卡的结果以空格分隔
					int index = detail.indexOf(' ');
					String code1 = detail.substring(0, Math.max(index, 0));
					String code2 = detail.substring(index + 1, detail.length());
					Log.d(TAG,"code1 = " + code1 + ", code2 = " + code2);
					if ("0".equals(code1) && "0".equals(code2)) {
						initSuccess = true;
					} else {
						initSuccess = false;
					}
				}
			}
		} else {
			initSuccess = false;
			mRetryEnabled = true;
		}
		
	}

	private static class InitHandler extends Handler {
		public InitHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_INIT_SIM:
				 initCore();
			}
		}
	}

}
