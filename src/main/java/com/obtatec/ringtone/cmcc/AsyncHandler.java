/*
 * Runs ringtone-service requests off the caller's thread and hands each result back to an
 * overridable callback. A public start or get method packs its arguments into a WorkerArgs object
 * and posts it to a worker thread, with the caller's token in what and an event code in arg1.
 * WorkerHandler picks the RequestService or JSONRequestHelper call for that event, stores the
 * return value in WorkerArgs.result and posts the same object back to this handler. handleMessage
 * then casts the result to the type that event expects and calls the matching on...Complete hook,
 * which subclasses override. A single worker thread, held in a static field, is shared by every
 * instance.
 */
package com.obtatec.ringtone.cmcc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.obtatec.ringtone.bean.HotwordsResponse;
import com.obtatec.ringtone.unicom.UnicomRingJSONResponse;

import java.io.Serializable;
import java.util.List;

/**
 * Subclasses override only the hooks they need. The implicit no-argument Handler constructor binds
 * this object to the Looper of the constructing thread, so it must be built on a thread that has a
 * Looper. Every completion hook then runs on that thread, not on the worker.
 */
public abstract class AsyncHandler extends Handler implements Serializable {
	private static final String TAG = "AsyncHandler";
	/**
	 * The reply that delivers each result is sent inside an if on this constant, not just the log
	 * line. Setting it to false would stop every on...Complete hook from ever being called.
	 */
	private static final boolean localLOGV = true;

	/**
	 * Each event code travels in Message.arg1, and the caller's token travels in what. Every
	 * constant here has a case in both the WorkerHandler switch and the reply switch. A new event
	 * needs a fresh unused value, a case in both switches and a start method that sets arg1 to it.
	 */
	private static final int EVENT_ARG_CHECK = 1;
	private static final int EVENT_ARG_OPEN = 2;
	private static final int EVENT_ARG_ORDER = 3;
	private static final int EVENT_ARG_PRELISTEN = 4;
	private static final int EVENT_ARG_LIST_CHART = 5;
	private static final int EVENT_ARG_LIST_BY_CHART = 6;
	private static final int EVENT_ARG_LIST_TAG = 7;
	private static final int EVENT_ARG_LIST_BY_TAG = 8;
	private static final int EVENT_ARG_STREAM_QUERY = 9;
	private static final int EVENT_ARG_OPEN_VIP = 10;
	private static final int EVENT_ARG_LIST_RING_CHARTS = 11;
	private static final int EVENT_ARG_LIST_RINGS_BY_CHART = 12;
	private static final int EVENT_ARG_GET_RINGINFO_BY_ID = 13;

	/**
	 * Numbering carries on from the group above. The values only need to be distinct, because both
	 * switches compare against these constants and never against ranges.
	 */
	private static final int EVENT_ARG_UNICOM_CHECK = 14;
	private static final int EVENT_ARG_UNICOM_OPEN = 15;
	private static final int EVENT_ARG_UNICOM_ORDER = 16;
	private static final int EVENT_ARG_UNICOM_GET_VERIFYCODE = 17;
	private static final int EVENT_ARG_UNICOM_PRELISTEN = 18;
	private static final int EVENT_ARG_UNICOM_OPEN_NO_VERIFYCODE = 19;
	private static final int EVENT_ARG_UNICOM_CHECK_PRICE_VALIDATE = 20;
	private static final int EVENT_ARG_UNICOM_LIST_RING_BY_CHART = 21;
	private static final int EVENT_ARG_UNICOM_LIST_RING_BY_CLASS = 22;
	private static final int EVENT_ARG_UNICOM_GET_LOGIN_PASSWORD = 23;
	private static final int EVENT_ARG_UNICOM_LOGIN = 24;
	private static final int EVENT_ARG_UNICOM_SET_DEFAULT = 25;
	private static final int EVENT_ARG_UNICOM_GET_ORDERED_LIST = 26;
	private static final int EVENT_ARG_UNICOM_QUERY_DEFAULT_RING = 27;
	private static final int EVENT_ARG_GET_SPREAD_INFO = 28;
	private static final int EVENT_ARG_GET_SPREAD_LIST = 29;
	private static final int EVENT_ARG_GET_ORDERED_LIST_BY_IMSI = 30;
	private static final int EVENT_ARG_GET_HOT_WORDS_BY_MNC = 31;
	private static final int EVENT_ARG_UNICOM_SEARCH = 32;
	private static final int EVENT_ARG_CMCC_SEARCH = 33;
	private static final int EVENT_ARG_CMCC_ONE_KEY_ORDER = 34;
	/**
	 * Created lazily by the first constructor and then reused by every later instance. Because one
	 * Looper serves all instances, requests from different AsyncHandlers run one at a time in the
	 * order they were posted. A slow network call therefore delays every request queued behind it.
	 */
	private static Looper sLooper = null; // guarded by AsyncHandler.class

	/**
	 * Target for every outgoing request message. It runs on sLooper, so its handleMessage executes
	 * on the worker thread.
	 */
	private Handler mWorkerThreadHandler;
	/**
	 * Read only on the worker thread, where it is passed to the RequestService and
	 * JSONRequestHelper calls.
	 */
	private Context mContext;

	/**
	 * One instance carries a single request to the worker and the same instance carries its result
	 * back. Fields are reused with different meanings per event, and fields an event does not need
	 * stay at their defaults (null, 0 or false).
	 */
	protected static final class WorkerArgs {
		/**
		 * Where the worker posts the reply. Every start method sets it to this, so the answer
		 * returns to the handler that issued the request.
		 */
		public Handler handler;
		public String serverUri;
		public String imsi;
		public String number;
		public String ringId;
		public String type;
		/**
		 * Meaning depends on the event. For example, startGetRingInfo("uri", "r1") puts "r1" here
		 * for getRingInfoById, while startUnicomLogin puts the password here and startCmccSearch
		 * puts the search keyword here.
		 */
		public String param;
		public String verifycode;
		/**
		 * Written by the worker and read on the caller's thread after the reply message hands the
		 * object over. It is null when the called helper returned null.
		 */
		public Object result;
		public int pageIndex;
		/**
		 * Used by the search and unicom list events, while pageIndex serves the chart, tag and
		 * ordered-list events. Callers must fill whichever one their event reads.
		 */
		public int begin;
		public boolean isOpenMonthly;
		public String carrier;
		public boolean isOneKeyVip;
	}

	/**
	 * Inner, non-static class, so it reads mContext from the AsyncHandler that created it. Its
	 * messages are handled on sLooper's thread.
	 */
	protected class WorkerHandler extends Handler {
		public WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Decodes the triple every start method writes: obj is the WorkerArgs, what is the
			// caller's token and arg1 is the event code.
			WorkerArgs args = (WorkerArgs) msg.obj;
			int token = msg.what;
			int event = msg.arg1;

			// Both helpers are fetched on every message. The cmcc-style events call RequestService
			// with an imsi, and the list, spread, hot-word and unicom events call
			// JSONRequestHelper with mContext.
			RequestService service = RequestService.getInstance(mContext);
			JSONRequestHelper jsonHelper = JSONRequestHelper.getInstance();
			// Each case reads only the WorkerArgs fields its start method filled and stores the
			// return value in args.result. Any exception thrown here is not caught, so it would
			// escape handleMessage on the worker thread.
			switch (event) {
			case EVENT_ARG_CHECK:
				args.result = service.checkCrbt(args.serverUri, args.imsi);
				break;
			case EVENT_ARG_OPEN:
				args.result = service.openCrbt(args.serverUri, args.imsi);
				break;
			case EVENT_ARG_ORDER:
				args.result = service.orderCrbt(args.serverUri, args.imsi,
						args.ringId);
				break;
			case EVENT_ARG_PRELISTEN:
				args.result = service.prelistenCrbt(args.serverUri, args.imsi,
						args.ringId);
				break;
			case EVENT_ARG_LIST_CHART:
				args.result = jsonHelper.listChart(mContext, args.serverUri,
						args.pageIndex);
				break;
			case EVENT_ARG_LIST_BY_CHART:
				args.result = jsonHelper.listByChart(mContext, args.serverUri,
						args.param, args.pageIndex);
				break;
			case EVENT_ARG_LIST_TAG:
				args.result = jsonHelper.listClass(mContext, args.serverUri,
						args.pageIndex);
				break;
			case EVENT_ARG_LIST_BY_TAG:
				args.result = jsonHelper.listByClass(mContext, args.serverUri,
						args.param, args.pageIndex);
				break;
			case EVENT_ARG_STREAM_QUERY:
				args.result = service.streamQuery(args.serverUri, args.imsi,
						args.param);
				break;
			case EVENT_ARG_OPEN_VIP:
				args.result = service.openVip(args.serverUri, args.imsi,
						args.type);
				break;
			case EVENT_ARG_LIST_RING_CHARTS:
				args.result = jsonHelper.listRingCharts(mContext, args.serverUri, args.pageIndex);
				break;
			case EVENT_ARG_LIST_RINGS_BY_CHART:
				args.result = jsonHelper.listRingsByChart(mContext, args.serverUri, args.param, args.pageIndex);
				break;
			case EVENT_ARG_GET_RINGINFO_BY_ID:
				args.result = jsonHelper.getRingInfoById(mContext, args.serverUri, args.param);
				break;
			case EVENT_ARG_UNICOM_CHECK:
				args.result = jsonHelper.checkUnicomCrbt(mContext, args.serverUri, args.number);
				break;
			case EVENT_ARG_UNICOM_OPEN:
				args.result = jsonHelper.openUnicomCrbt(mContext, args.serverUri, args.number, args.verifycode);
				break;
			case EVENT_ARG_UNICOM_ORDER:
				args.result = jsonHelper.orderUnicomCrbt(mContext, args.serverUri, args.number, args.ringId);
				break;
			case EVENT_ARG_UNICOM_GET_VERIFYCODE:
				args.result = jsonHelper.getVerifycode(mContext, args.serverUri, args.number,args.isOpenMonthly, args.ringId);
				break;
			case EVENT_ARG_UNICOM_PRELISTEN:
				args.result = jsonHelper.prelistenUnicomCrbt(mContext, args.serverUri, args.ringId);
				break;
			case EVENT_ARG_UNICOM_OPEN_NO_VERIFYCODE:
				args.result = jsonHelper.openUnicomCrbtNoVerifycode(mContext, args.serverUri, args.number);
				break;
			case EVENT_ARG_UNICOM_CHECK_PRICE_VALIDATE:
				args.result = jsonHelper.queryRingtoneValidateAndPrice(mContext, args.serverUri, args.ringId);
				break;
			case EVENT_ARG_UNICOM_LIST_RING_BY_CHART:
				args.result = jsonHelper.unicomListByChart(mContext, args.serverUri, args.param, args.begin, args.carrier);
				break;
			case EVENT_ARG_UNICOM_LIST_RING_BY_CLASS:
				args.result = jsonHelper.unicomListByClass(mContext, args.serverUri, args.param, args.begin, args.carrier);
				break;
			case EVENT_ARG_UNICOM_GET_LOGIN_PASSWORD:
				args.result = jsonHelper.getLoginPassword(mContext, args.serverUri, args.number);
				break;
			case EVENT_ARG_UNICOM_LOGIN:
				args.result = jsonHelper.startUnicomLogin(mContext, args.serverUri, args.number, args.param);
				break;
			case EVENT_ARG_UNICOM_SET_DEFAULT:
				args.result = jsonHelper.setUnicomDefaultRingtone(mContext, args.serverUri, args.number, args.ringId);
				break;
			case EVENT_ARG_UNICOM_GET_ORDERED_LIST:
				args.result = jsonHelper.unicomGetOrderedList(mContext, args.serverUri, args.number, args.pageIndex);
				break;
			case EVENT_ARG_UNICOM_QUERY_DEFAULT_RING:
				args.result = jsonHelper.unicomQueryDefaultRing(mContext, args.serverUri, args.number);
				break;
			case EVENT_ARG_GET_SPREAD_INFO:
				args.result = jsonHelper.getBannerInfo(mContext, args.serverUri,
						args.type, args.param);
				break;
			case EVENT_ARG_GET_SPREAD_LIST:
				args.result = jsonHelper.getSpreadList(mContext, args.serverUri,
						args.type, args.param);
				break;
			case EVENT_ARG_GET_ORDERED_LIST_BY_IMSI:
				args.result = service.getOrderedRingList(args.serverUri, args.imsi);
				break;
			case EVENT_ARG_GET_HOT_WORDS_BY_MNC:
				args.result = jsonHelper.getHotWords(mContext, args.serverUri, args.param);
				break;
			case EVENT_ARG_UNICOM_SEARCH:
				args.result = jsonHelper.startUnicomSearch(mContext, args.serverUri, args.param, args.begin);
				break;
			case EVENT_ARG_CMCC_SEARCH:
			    args.result = service.startCmccSearch(args.serverUri, args.param, args.begin, args.imsi);
			    break;
			case EVENT_ARG_CMCC_ONE_KEY_ORDER :
			    args.result = service.oneKeyOrder(args.serverUri, args.imsi, args.ringId, args.isOneKeyVip);
			    break;
			// An unknown event leaves result untouched, but the reply below is still posted. The
			// reply switch has no case for that code, so no hook runs.
			default:
				break;
			}
			if (localLOGV) {
				// Obtaining from args.handler targets the requesting handler and copies the token
				// into what. arg1 is copied so the reply switch picks the same event, and the
				// original args travels back, so a hook can be matched to its request by token
				// alone.
				Message reply = args.handler.obtainMessage(token);
				reply.obj = args;
				reply.arg1 = msg.arg1;
				Log.d(TAG,
						"WorkerHandler.handleMsg: msg.arg1=" + msg.arg1
								+ ", reply.what=" + reply.what);
				reply.sendToTarget();
			}
		}
	}

	/**
	 * Must run on a thread with a Looper, because the implicit super() binds this handler to that
	 * thread.
	 */
	public AsyncHandler(Context context) {
		mContext = context;
		// The class lock makes sure two instances created at the same moment on different threads
		// still start only one worker thread.
		synchronized (AsyncHandler.class) {
			if (sLooper == null) {
				HandlerThread thread = new HandlerThread("CmccAsyncWorker");
				// HandlerThread.getLooper blocks until the new thread has prepared its Looper.
				// sLooper is therefore never assigned null after start.
				thread.start();

				sLooper = thread.getLooper();
			}
		}

		// Called from the constructor, so an override in a subclass runs before that subclass's
		// own field initializers and constructor body.
		mWorkerThreadHandler = createHandler(sLooper);
	}
	
	/**
	 * Hook for supplying a different worker handler. The handler it returns must produce replies
	 * in the same form (same what, arg1 and obj), or the completion hooks will not fire.
	 */
	protected Handler createHandler(Looper looper) {
		return new WorkerHandler(looper);
	}

	/**
	 * Posts an EVENT_ARG_CMCC_SEARCH request. The page number rides in args.begin, and the result
	 * reaches onCmccSearchComplete cast as UnicomRingJSONResponse.
	 */
	public void startCmccSearch(int token, String serverUri, String keyword, int pagenumber, String imsi) {
    Message msg = mWorkerThreadHandler.obtainMessage(token);
    msg.arg1 = EVENT_ARG_CMCC_SEARCH;
    WorkerArgs args = new WorkerArgs();
    args.handler = this;
    args.serverUri = serverUri;
    args.param = keyword;
    args.begin = pagenumber;
    args.imsi = imsi;
    msg.obj = args;
    mWorkerThreadHandler.sendMessage(msg);
	}
	
	/**
	 * Keyword goes into param and the page into begin. The worker calls startUnicomSearch and
	 * onUnicomSearchComplete receives the result.
	 */
	public void startUnicomSearch(int token, String serverUri, String keyword, int pageIndex) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_UNICOM_SEARCH;
		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.param = keyword;
		args.begin = pageIndex;
		msg.obj = args;
		mWorkerThreadHandler.sendMessage(msg);
	}
	
	/**
	 * The mnc string is passed as param to getHotWords, and the result is cast to HotwordsResponse
	 * for onGetHotwordsComplete.
	 */
	public void getHotwords(int token, String serverUri, String mnc) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_GET_HOT_WORDS_BY_MNC;
		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.param = mnc;
		msg.obj = args;
		mWorkerThreadHandler.sendMessage(msg);
	}
	
	/**
	 * The worker calls RequestService.getOrderedRingList with this imsi, and
	 * onGetOrderedListByImsiComplete receives a ResponseInfo.
	 */
	public void getOrderedListByImsi(int token, String serverUri, String imsi) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_GET_ORDERED_LIST_BY_IMSI;
		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.imsi = imsi;
		msg.obj = args;
		mWorkerThreadHandler.sendMessage(msg);
	}
	
	/**
	 * bannerId is stored in type and resolution in param, in that order, because getSpreadList
	 * takes (type, param).
	 */
	public void getSpreadList(int token, String serverUri, String bannerId, String resolution) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_GET_SPREAD_LIST;
		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.type = bannerId;
		args.param = resolution;
		msg.obj = args;
		mWorkerThreadHandler.sendMessage(msg);
	}
	
	/**
	 * Uses the same type and param layout as getSpreadList, but calls getBannerInfo and delivers
	 * to onGetSpreadInfoComplete.
	 */
	public void getSpreadInfo(int token, String serverUri, String spreadtype, String resolution) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_GET_SPREAD_INFO;
		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.type = spreadtype;
		args.param = resolution;
		msg.obj = args;
		mWorkerThreadHandler.sendMessage(msg);
	}
	
	/**
	 * Example of the round trip: startCheck(5, uri, imsi) posts what=5 and arg1=1. The worker
	 * calls checkCrbt, and the reply with what=5 and arg1=1 makes handleMessage call
	 * onCheckComplete(5, result) on the creating thread.
	 */
	public void startCheck(int token, String serverUri, String imsi) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_CHECK;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.imsi = imsi;
		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * The phone number goes into number and curPage into pageIndex. The result is cast to
	 * UnicomRingJSONResponse for onUnicomGetOrderedListComplete.
	 */
	public void unicomGetOrderedList(int token, String serverUri, String phoneNumber, int curPage) {
		Log.i(TAG, "AsyncHanlder,unicomGetOrderedList");
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_UNICOM_GET_ORDERED_LIST;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.number = phoneNumber;
		args.pageIndex = curPage;
		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * Only number and serverUri are needed. The result reaches onUnicomQueryDefaultRingComplete as
	 * ResponseInfo.
	 */
	public void unicomQueryDefaultRing(int token, String serverUri, String phoneNumber) {
		Log.i(TAG, "AsyncHanlder,unicomQueryDefaultRing");
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_UNICOM_QUERY_DEFAULT_RING;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.number = phoneNumber;
		msg.obj = args;
		
		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * classId goes into param, and begin and carrier are passed through unchanged to
	 * unicomListByClass. The hook receives a raw List.
	 */
	public void unicomListByClass(int token, String serverUri, String classId, int begin, String carrier) {
		Log.i(TAG, "AsyncHanlder,unicomListByClass");
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_UNICOM_LIST_RING_BY_CLASS;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.param = classId;
		args.begin = begin;
		args.carrier = carrier;
		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * The chart twin of unicomListByClass, with chartId in param. Results go to
	 * onUnicomListByChartComplete as a List.
	 */
	public void unicomListByChart(int token, String serverUri, String chartId, int begin, String carrier) {
		Log.i(TAG, "AsyncHanlder,unicomListByChart");
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_UNICOM_LIST_RING_BY_CHART;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.param = chartId;
		args.begin = begin;
		args.carrier = carrier;
		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * receiveNumber is sent as number to getLoginPassword. The response comes back through
	 * onUnicomGetLoginPasswordComplete.
	 */
	public void getLoginPassword(int token, String serverUri, String receiveNumber) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_UNICOM_GET_LOGIN_PASSWORD;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.number = receiveNumber;
		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * The password travels in param, so it sits in WorkerArgs until the worker hands it to
	 * startUnicomLogin.
	 */
	public void startUnicomLogin(int token, String serverUri, String loginNumber, String password) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_UNICOM_LOGIN;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.number = loginNumber;
		args.param = password;
		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * toneId is stored as ringId, and isOpenMonthly is passed along with it to getVerifycode. The
	 * result arrives in onGetVerifycodeComplete.
	 */
	public void getVerifyCode(int token,String serverUri,String receiveNumber,boolean isOpenMonthly,String toneId) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_UNICOM_GET_VERIFYCODE;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.number = receiveNumber;
		args.ringId = toneId;
		args.isOpenMonthly = isOpenMonthly;
		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * Only ringId is set. The worker calls queryRingtoneValidateAndPrice and the hook of the same
	 * name receives a ResponseInfo.
	 */
	public void queryRingtoneValidateAndPrice(int token,String serverUri,String toneId) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_UNICOM_CHECK_PRICE_VALIDATE;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.ringId = toneId;
		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * Number-based check for the unicom events, delivered to onCheckUnicomComplete.
	 */
	public void startUnicomCheck(int token, String serverUri, String number) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_UNICOM_CHECK;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.number = number;
		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * Same fields as startUnicomCheck but a different event code, so openUnicomCrbtNoVerifycode
	 * runs instead.
	 */
	public void startUnicomOpenNoVerifyCode(int token,String serverUri,String number) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_UNICOM_OPEN_NO_VERIFYCODE;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.number = number;
		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * Adds verifycode to the number. The worker's openUnicomCrbt needs both, and the result
	 * reaches onOpenUnicomComplete.
	 */
	public void startUnicomOpen(int token, String serverUri, String number, String verifycode) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_UNICOM_OPEN;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.number = number;
		args.verifycode = verifycode;
		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * number and ringId go to setUnicomDefaultRingtone, and the result is delivered to
	 * onUnicomSetDefaultComplete.
	 */
	public void startUnicomSetDefault(int token, String serverUri, String number, String ringId) {
	    Message msg = mWorkerThreadHandler.obtainMessage(token);
	    msg.arg1 = EVENT_ARG_UNICOM_SET_DEFAULT;

	    WorkerArgs args = new WorkerArgs();
	    args.handler = this;
	    args.serverUri = serverUri;
	    args.number = number;
	    args.ringId = ringId;
	    msg.obj = args;

	    mWorkerThreadHandler.sendMessage(msg);		
	}
	
	/**
	 * number and ringId go to orderUnicomCrbt, and the result goes to onOrderUnicomComplete.
	 */
	public void startUnicomOrder(int token, String serverUri, String number, String ringId) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_UNICOM_ORDER;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.number = number;
		args.ringId = ringId;
		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);

	}

	/**
	 * Only ringId is used. prelistenUnicomCrbt takes no number.
	 */
	public void startUnicomPrelisten(int token, String serverUri, String ringId) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_UNICOM_PRELISTEN;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.ringId = ringId;

		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}
	
	/**
	 * isOneKeyVip is passed through to RequestService.oneKeyOrder alongside imsi and ringId. The
	 * result is cast to CrbtResponseCommon.
	 */
	public void startOneKeyOrder(int token, String serverUri, String imsi, String ringId, boolean isOneKeyVip) {
	    Message msg = mWorkerThreadHandler.obtainMessage(token);
	    msg.arg1 = EVENT_ARG_CMCC_ONE_KEY_ORDER;
	    
	    WorkerArgs args = new WorkerArgs();
	    args.handler = this;
	    args.serverUri = serverUri;
	    args.imsi = imsi;
	    args.ringId = ringId;
	    args.isOneKeyVip = isOneKeyVip;
	    msg.obj = args;
	    
	    mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * imsi and ringId go to RequestService.orderCrbt, and the result goes to onOrderComplete.
	 */
	public void startOrder(int token, String serverUri, String imsi,
			String ringId) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_ORDER;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.imsi = imsi;
		args.ringId = ringId;

		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * Needs only imsi, and RequestService.openCrbt handles it.
	 */
	public void startOpen(int token, String serverUri, String imsi) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_OPEN;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.imsi = imsi;

		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * type is forwarded to RequestService.openVip. Unlike most RequestService events, the hook
	 * receives a ResponseInfo, not a CrbtResponseCommon.
	 */
	public void openVip(int token, String serverUri, String imsi, String type) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_OPEN_VIP;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.imsi = imsi;
		args.type = type;

		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * imsi and ringId go to prelistenCrbt, and onPrelistenComplete receives the result.
	 */
	public void startPrelisten(int token, String serverUri, String imsi,
			String ringId) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_PRELISTEN;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.imsi = imsi;
		args.ringId = ringId;

		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * The worker's listChart call takes only serverUri and pageIndex.
	 */
	public void startListChart(int token, String serverUri, String imsi,
			int pageIndex) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_LIST_CHART;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.imsi = imsi;
		args.pageIndex = pageIndex;

		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * chartCode goes into param for listByChart.
	 */
	public void startListByChart(int token, String serverUri, String chartCode,
			int pageIndex) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_LIST_BY_CHART;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.pageIndex = pageIndex;
		args.param = chartCode;

		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * The worker's listClass call takes only serverUri and pageIndex.
	 */
	public void startListTag(int token, String serverUri, String imsi,
			int pageIndex, String tagId) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_LIST_TAG;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.imsi = imsi;
		args.pageIndex = pageIndex;
		args.param = tagId;

		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * tagId goes into param for listByClass, and the result is a List for onListByTagComplete.
	 */
	public void startListByTag(int token, String serverUri, int pageIndex,
			String tagId) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_LIST_BY_TAG;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.pageIndex = pageIndex;
		args.param = tagId;

		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * musicId is carried in param to RequestService.streamQuery.
	 */
	public void startStreamQuery(int token, String serverUri, String imsi,
			String musicId) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_STREAM_QUERY;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.imsi = imsi;
		args.param = musicId;

		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}
	
	/**
	 * Paged listing through listRingCharts, delivered as a List.
	 */
	public void startListRingCharts(int token, String serverUri, int pageIndex) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_LIST_RING_CHARTS;
		
		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.pageIndex = pageIndex;
		
		msg.obj = args;
		
		mWorkerThreadHandler.sendMessage(msg);
	}
	
	/**
	 * chartId goes into param and pageIndex into pageIndex for listRingsByChart.
	 */
	public void startListRingsByChart(int token, String serverUri, int pageIndex, String chartId) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_LIST_RINGS_BY_CHART;
		
		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.pageIndex = pageIndex;
		args.param = chartId;
		
		msg.obj = args;
		
		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * The ringId is kept in param so the reply can pass it back to onGetRingInfoComplete as
	 * requestRingId.
	 */
	public void startGetRingInfo(int token, String serverUri, String ringId) {
		Message msg = mWorkerThreadHandler.obtainMessage(token);
		msg.arg1 = EVENT_ARG_GET_RINGINFO_BY_ID;

		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.serverUri = serverUri;
		args.param = ringId;

		msg.obj = args;

		mWorkerThreadHandler.sendMessage(msg);
	}

	/**
	 * These hooks do nothing by default. They run on the thread that constructed this handler, and
	 * the result argument can be null.
	 */
	protected void onGetSpreadListComplete(int token, UnicomRingJSONResponse result){}
	protected void onGetSpreadInfoComplete(int token, UnicomRingJSONResponse result){}
	protected void onUnicomQueryDefaultRingComplete(int token, ResponseInfo responseInfo) {}
	protected void onUnicomGetOrderedListComplete(int token, UnicomRingJSONResponse result){}
	protected void onUnicomSetDefaultComplete(int token, ResponseInfo responseInfo){}
	protected void onUnicomLoginComplete(int token, ResponseInfo responseInfo) {}
	protected void onUnicomGetLoginPasswordComplete(int token, ResponseInfo responseInfo) {}
	protected void onUnicomListByClassComplete(int token, List result) {}
	protected void onUnicomListByChartComplete(int token, List result) {}
	protected void onGetVerifycodeComplete(int token,ResponseInfo responseInfo) {}
	protected void onQueryRingtoneValidateAndPriceComplete(int token,ResponseInfo responseInfo) {}
	protected void onCheckUnicomComplete(int token, ResponseInfo responseInfo) {}
	protected void onOrderUnicomComplete(int token, ResponseInfo responseInfo) {}
	protected void onOpenUnicomComplete(int token, ResponseInfo responseInfo) {}
	protected void onOpenUnicomNoVerifycodeComplete(int token, ResponseInfo responseInfo) {};
	protected void onPrelistenUnicomComplete(int token, ResponseInfo responseInfo) {};
	
	/*********************************** 中国移动接口*****************************************/
	protected void onCheckComplete(int token, CrbtResponseCommon result) {
	}

	/**
	 * Receives the oneKeyOrder result for the token passed to startOneKeyOrder.
	 */
	protected void onOneKeyOrderComplete(int token, CrbtResponseCommon result) {
	}
	
	protected void onOrderComplete(int token, CrbtResponseCommon result) {
	}

	protected void onOpenComplete(int token, CrbtResponseCommon result) {
	}
	
	/**
	 * Typed as ResponseInfo because handleMessage casts the EVENT_ARG_OPEN_VIP result that way.
	 */
	protected void onOpenVipComplete(int token, ResponseInfo result) {
	}

	protected void onPrelistenComplete(int token, CrbtResponseCommon result) {
	}

	protected void onListChartComplete(int token, List result) {
	}

	protected void onListByChartComplete(int token, List result) {
	}

	protected void onListTagComplete(int token, List result) {
	}

	protected void onListByTagComplete(int token, List result) {
	}

	protected void onStreamQueryComplete(int token, CrbtResponseCommon result) {
	}
	
	protected void onListRingChartsComplete(int token, List result) {
	}
	
	protected void onListRingsByChartComplete(int token, List result) {
	}
	
	/**
	 * requestRingId is the ringId given to startGetRingInfo, handed back so a subclass can match
	 * the RingInfo to its request.
	 */
	protected void onGetRingInfoComplete(int token, RingInfo result, String requestRingId) {
	}
	
	protected void onGetOrderedListByImsiComplete(int token, ResponseInfo result) {
	}

	protected void onGetHotwordsComplete(int token, HotwordsResponse result) {
	}
	protected void onUnicomSearchComplete(int token, UnicomRingJSONResponse result) {
	}
	
	protected void onCmccSearchComplete(int token, UnicomRingJSONResponse result) {
	}

	/**
	 * Runs on the creating thread and turns a worker reply into a typed hook call chosen by arg1.
	 */
	@Override
	public void handleMessage(Message msg) {
		WorkerArgs args = (WorkerArgs) msg.obj;
		int token = msg.what;
		int event = msg.arg1;
		// There is no default case, so a reply with an unknown event code is dropped silently.
		switch (event) {
		case EVENT_ARG_CHECK:
			// Catching Throwable means a wrong cast, or any exception thrown inside a hook, is
			// only printed. It never reaches the Looper, and later replies are still delivered.
			try {
				onCheckComplete(token, (CrbtResponseCommon) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_OPEN:
			try {
				onOpenComplete(token, (CrbtResponseCommon) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_ORDER:
			try {
				onOrderComplete(token, (CrbtResponseCommon) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_PRELISTEN:
			try {
				onPrelistenComplete(token, (CrbtResponseCommon) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_LIST_CHART:
			try {
				onListChartComplete(token, (List) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_LIST_BY_CHART:
			try {
				onListByChartComplete(token, (List) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_LIST_TAG:
			try {
				onListTagComplete(token, (List) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_LIST_BY_TAG:
			try {
				onListByTagComplete(token, (List) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_STREAM_QUERY:
			try {
				onStreamQueryComplete(token, (CrbtResponseCommon) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_OPEN_VIP:
			try {
				onOpenVipComplete(token, (ResponseInfo)args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_LIST_RING_CHARTS:
			try {
				onListRingChartsComplete(token, (List)args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_LIST_RINGS_BY_CHART:
			try {
				onListRingsByChartComplete(token, (List)args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_GET_RINGINFO_BY_ID:
			try {
				// Passes args.param as the third argument. For this event, param holds the ringId
				// that was asked for.
				onGetRingInfoComplete(token, (RingInfo) args.result, args.param);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_UNICOM_CHECK:
			try {
				onCheckUnicomComplete(token, (ResponseInfo) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_UNICOM_OPEN:
			try {
				onOpenUnicomComplete(token, (ResponseInfo) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_UNICOM_ORDER:
			try {
				onOrderUnicomComplete(token, (ResponseInfo) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_UNICOM_GET_VERIFYCODE:
			try{
				onGetVerifycodeComplete(token,(ResponseInfo) args.result);
			}catch(Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_UNICOM_CHECK_PRICE_VALIDATE:
			try{
				onQueryRingtoneValidateAndPriceComplete(token,(ResponseInfo) args.result);
			}catch(Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_UNICOM_PRELISTEN:
			try {
				onPrelistenUnicomComplete(token, (ResponseInfo)(args.result));
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_UNICOM_OPEN_NO_VERIFYCODE:
			try{
				onOpenUnicomNoVerifycodeComplete(token, (ResponseInfo)(args.result));
			} catch(Throwable e) {
				e.printStackTrace();
			}
			break;
		/**
		 * 联通彩铃查询
		 */
		case EVENT_ARG_UNICOM_LIST_RING_BY_CHART:
			// The JSONRequestHelper result is cast to a raw List. Casting a null result succeeds,
			// so the hook can receive null.
			try {
				onUnicomListByChartComplete(token, (List) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_UNICOM_LIST_RING_BY_CLASS:
			try {
				onUnicomListByClassComplete(token, (List) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_UNICOM_GET_LOGIN_PASSWORD:
			try {
				onUnicomGetLoginPasswordComplete(token, (ResponseInfo) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_UNICOM_LOGIN:
			try {
				onUnicomLoginComplete(token, (ResponseInfo) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_UNICOM_SET_DEFAULT:
			try {
				onUnicomSetDefaultComplete(token, (ResponseInfo) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_UNICOM_GET_ORDERED_LIST:
			try {
				// Cast to UnicomRingJSONResponse, unlike the other unicom events, which deliver
				// ResponseInfo or List.
				onUnicomGetOrderedListComplete(token, (UnicomRingJSONResponse) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_UNICOM_QUERY_DEFAULT_RING:
			try {
				onUnicomQueryDefaultRingComplete(token, (ResponseInfo) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		// Both spread events deliver UnicomRingJSONResponse, matching what getBannerInfo and
		// getSpreadList return on the worker.
		case EVENT_ARG_GET_SPREAD_INFO:
		    try {
		        onGetSpreadInfoComplete(token, (UnicomRingJSONResponse) args.result);
		    } catch (Throwable e) {
		        e.printStackTrace();
		    }
		    break;
		case EVENT_ARG_GET_SPREAD_LIST:
		    try {
		        onGetSpreadListComplete(token, (UnicomRingJSONResponse) args.result);
		    } catch (Throwable e) {
		        e.printStackTrace();
		    }
		    break;
		case EVENT_ARG_GET_ORDERED_LIST_BY_IMSI:
			try {
				onGetOrderedListByImsiComplete(token, (ResponseInfo) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_GET_HOT_WORDS_BY_MNC:
			try {
				onGetHotwordsComplete(token, (HotwordsResponse) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_UNICOM_SEARCH:
			try {
				onUnicomSearchComplete(token, (UnicomRingJSONResponse) args.result);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case EVENT_ARG_CMCC_SEARCH:
    		try {
    			// The RequestService search result is cast to the same UnicomRingJSONResponse type
    			// used by the unicom search.
    			onCmccSearchComplete(token, (UnicomRingJSONResponse) args.result);
    		} catch (Throwable e) {
    			e.printStackTrace();
    		}
    		break;
		case EVENT_ARG_CMCC_ONE_KEY_ORDER:
            try {
                // Cast to CrbtResponseCommon like the other imsi-based order events.
                onOneKeyOrderComplete(token, (CrbtResponseCommon) args.result);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            break;
		}
	}

}
