/*
 * Talks to a ringtone content server over HTTP and turns its JSON replies into app beans such as
 * HotwordsResponse, UnicomRingJSONResponse, ResponseInfo, RingInfo and plain lists. Each request
 * method builds a URL, with query parameters for GET or a hand-assembled JSON body for POST, sends
 * it through the static getJSONStringByHttpURLConnection, logs the URL and the reply, and hands
 * the reply text to a parser. Several reply shapes share private parsers: jsonString2Object for
 * short status replies, jsonString2List for ring lists, and listClassCore and listClassDetailsCore
 * for array-of-arrays listings. When no reply text comes back, every request method returns null,
 * except getLocalServerStatusOfVip, which returns 0. The instance keeps no state; static helpers
 * supply the User-Agent and a few device properties.
 */
package com.obtatec.ringtone.cmcc;

import android.content.Context;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.amigo.utils.ProductConfiguration;
import com.obtatec.ringtone.bean.HotwordsResponse;
import com.obtatec.ringtone.unicom.UnicomRingJSONResponse;
import com.obtatec.ringtone.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through getInstance; the methods read no instance fields, so every call works only from
 * its arguments and the server reply.
 */
public class JSONRequestHelper {
	private static final String TAG = "JsonRequestHelper";
	/**
	 * Created lazily by the first getInstance call and kept for the rest of the process.
	 */
	private static JSONRequestHelper sHelper;
	/**
	 * Lowercase on purpose: the request helper compares the method argument against this exact
	 * string to decide whether to write a body, and uppercases it only when setting the HTTP
	 * method.
	 */
	private static final String GET_METHOD = "get";
	private static final String POST_METHOD = "post";
	/**
	 * Milliseconds, used as both the connect timeout and the read timeout, so a slow server can
	 * hold a call for well over 15 seconds in total.
	 */
	private static final int OUT_OF_CONN_TIME = 15 * 1000;
	private JSONRequestHelper() { }
	/**
	 * Creates the instance on the first call and hands back that same object on every call after
	 * it.
	 */
	public static JSONRequestHelper getInstance() {
		if (sHelper == null) {
			sHelper = new JSONRequestHelper();
		}
		return sHelper;
	}
	
	/**
	 * Picks the hotword path from mnc, asking for 20 words per request. Any mnc other than "CMCC"
	 * or "UNICOM" leaves targetURL null, the trim inside the request helper then throws, its catch
	 * yields a null reply, and the method returns null.
	 */
	public HotwordsResponse getHotWords(Context context, String baseServer, String mnc) {
		String targetURL = null;
		if ("CMCC".equals(mnc)) {
			targetURL = new StringBuilder(baseServer).append(
					"/crbt/gn/hotword.do?tc=").append(20).toString();
		} else if ("UNICOM".equals(mnc)) {
			targetURL = new StringBuilder(baseServer).append(
					"/crbt/cu/hotword.do?tc=").append(20).toString();
		}
		Log.i(TAG, "getHotWords,url=" + targetURL);
		String jsonString = getJSONStringByHttpURLConnection(context,
				targetURL, "", GET_METHOD);
		Log.i(TAG, "getHotWords,result=" + jsonString);
		return hotwords2Bean(jsonString);
	}

	/**
	 * Fields are filled in order rc, rm, tc, then the list, and an exception stops the filling
	 * part way, so a partially filled bean can come back. For example, if "hotwords" is missing,
	 * the codes and count are set but mHotWords stays unset. A null reply gives null.
	 */
	private HotwordsResponse hotwords2Bean(String jsonString) {
		if (jsonString == null) {
			return null;
		}
		HotwordsResponse hwResponse = new HotwordsResponse();
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			hwResponse.mResCode = jsonObj.getString("rc");
			hwResponse.mResMsg = jsonObj.getString("rm");
			hwResponse.mTotalCount = jsonObj.getString("tc");

			// Each array element is an object whose "hw" string is one hot word; the list keeps
			// the server's order.
			JSONArray jsonArray = jsonObj.getJSONArray("hotwords");
			ArrayList<String> hotwordsList = new ArrayList<String>();
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject hotObj = jsonArray.getJSONObject(i);
				hotwordsList.add(hotObj.getString("hw"));
			}
			hwResponse.mHotWords = hotwordsList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hwResponse;
	}

	/**
	 * Posts a JSON search body asking for 20 results ("sn") on page currentPage ("pg"). A keyword
	 * of ab"c is sent as "ab\"c", because JSONObject.quote escapes it and adds the surrounding
	 * quotes.
	 */
	public UnicomRingJSONResponse startUnicomSearch(Context context,
			String baseServer, String keyword, int currentPage) {
		String targetURL = new StringBuilder(baseServer).append(
				"/crbt/cu/ringlistsearch.do").toString();
		String postContent = "{\"kw\":" + JSONObject.quote(keyword) + ",\"sn\":\"20\""
								+","+"\"pg\":\"" + currentPage + "\"}";
		Log.i(TAG, "startUnicomSearch,url=" + targetURL);
		Log.i(TAG, "startUnicomSearch,content=" + postContent);
		String jsonString = getJSONStringByHttpURLConnection(context,
				targetURL, postContent, POST_METHOD);
		Log.i(TAG, "startUnicomSearch,result=" + jsonString);
		return searchResult2Bean(jsonString);
	}

	/**
	 * "r" and "tc" are required, while "d" and the "l" array are optional. A reply with no "l"
	 * still gets an empty, non-null mRingList.
	 */
	private UnicomRingJSONResponse searchResult2Bean(String jsonString) {
		if (jsonString == null) {
			return null;
		}
		UnicomRingJSONResponse urResponse = new UnicomRingJSONResponse();
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			urResponse.mResultCode = jsonObj.getString("r");
			if(jsonObj.has("d")){
				urResponse.mResultMsg = jsonObj.getString("d");
			}
			urResponse.mTotalCount = jsonObj.getString("tc");

			JSONArray jsonArray = null;
			if (jsonObj.has("l")) {
				jsonArray = jsonObj.getJSONArray("l");
			}
			List<RingJSONResponse> ringJSONList = new ArrayList<RingJSONResponse>();

			RingJSONResponse jsonResponse;
			if (jsonArray != null) {
				// Inside each item "ri" is optional, but "si", "n" and "s" are required. If one
				// item lacks them, the exception skips the assignment of mRingList after the loop,
				// so the bean comes back with its codes set and no list.
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonResponse = new RingJSONResponse();
					JSONObject jsonItem = jsonArray.getJSONObject(i);
					if (jsonItem.has("ri")) {
						jsonResponse.mRingId = jsonItem.getString("ri");
					}
					jsonResponse.mSongId = jsonItem.getString("si");
					jsonResponse.mRingName = jsonItem.getString("n");
					jsonResponse.mSingerName = jsonItem.getString("s");
					ringJSONList.add(jsonResponse);
				}
			}
			urResponse.mRingList = ringJSONList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return urResponse;
	}
	
	/**
	 * 获取首页置顶铃音推荐列表
	 */
	public UnicomRingJSONResponse getSpreadList(Context context, String baseServer, String bannerId, String resolution) {
		// bannerId and resolution go into the query string exactly as passed. With bannerId "7"
		// and resolution "720", the path ends in BannersItemsGet-style form "...?pid=7&res=720".
		String targetURL = new StringBuilder(baseServer).append(
				"/music/api/BannerItemsGet.do?pid=").append(bannerId).append("&res=").append(resolution).toString();
		Log.i(TAG, "getSpreadList,url=" + targetURL);
		String jsonString = getJSONStringByHttpURLConnection(context,
				targetURL, "", GET_METHOD);
		Log.i(TAG, "getSpreadList,result=" + jsonString);
		UnicomRingJSONResponse jsonResponse = null;
		if(jsonString == null){
			return null;
		}else{
			jsonResponse = new UnicomRingJSONResponse();
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				
				jsonResponse.mResultCode = jsonObject.getString("rc");
				jsonResponse.mResultMsg = jsonObject.getString("rm");
				jsonResponse.mTotalCount = jsonObject.getString("tc");
				// Each item needs "id", "it", "is" and "csi". "ifs", "iu" and "pu" are optional
				// and leave size, image URL and play URL unset when absent. Only JSONException is
				// caught here, so a failed item leaves mRingList unset on an otherwise filled
				// bean.
				JSONArray jsonArray = jsonObject.getJSONArray("items");
				List<RingJSONResponse> ringList = new ArrayList<RingJSONResponse>();
				for (int i = 0; i < jsonArray.length(); i++) {
					RingJSONResponse item = new RingJSONResponse();
					JSONObject jsonItem = jsonArray.getJSONObject(i);
					item.mRingId = jsonItem.getString("id");
					item.mRingName = jsonItem.getString("it");
					item.mSingerName = jsonItem.getString("is");
					if(jsonItem.has("ifs")){
						item.mSize = jsonItem.getString("ifs");
					}
					
					if(jsonItem.has("iu")){
						item.mImageUrl = jsonItem.getString("iu");
					}
					if(jsonItem.has("pu")){
						item.mPlayUrl = jsonItem.getString("pu");
					}
					item.mSongId = jsonItem.getString("csi");
					ringList.add(item);
				}
				jsonResponse.mRingList = ringList;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonResponse;
	}
	
	/**
	 * resolution must not be null, because isEmpty is called on it. An empty string leaves the res
	 * parameter off the URL.
	 */
	public UnicomRingJSONResponse getBannerInfo(Context context,
			String baseServer, String type, String resolution) {
		String targetURL = new StringBuilder(baseServer).append(
				"/music/api/BannersGet.do?t=").append(type).toString();

		if (!resolution.isEmpty()) {
			targetURL = new StringBuilder(targetURL).append("&res=")
					.append(resolution).toString();
		}

		Log.i(TAG, "getBannerInfo,url=" + targetURL);
		String jsonString = getJSONStringByHttpURLConnection(context,
				targetURL, "", GET_METHOD);
		Log.i(TAG, "getBannerInfo,result=" + jsonString);
		UnicomRingJSONResponse jsonResponse = null;
		if (jsonString == null) {
			return null;
		} else {
			jsonResponse = new UnicomRingJSONResponse();
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				jsonResponse.mResultCode = jsonObject.getString("rc");
				jsonResponse.mResultMsg = jsonObject.getString("rm");
				jsonResponse.mTotalCount = jsonObject.getString("tc");
				JSONArray jsonArray = jsonObject.getJSONArray("items");
				List<RingJSONResponse> ringList = new ArrayList<RingJSONResponse>();
				for (int i = 0; i < jsonArray.length(); i++) {
					RingJSONResponse item = new RingJSONResponse();
					JSONObject jsonItem = jsonArray
							.getJSONObject(i);
					item.mRingId = jsonItem.getString("bi");
					item.mRingName = jsonItem.getString("bt");
					// The current hour in the device's default time zone (0 to 23, from
					// Date.getHours) is appended to each banner image URL, so the URL text changes
					// once an hour. At 14:05, "…biu-value" becomes "…biu-value&ut=14".
					long timeStamp = System.currentTimeMillis(); // 获取当前时间戳
					Date d = new Date(timeStamp);
					String imageUrl = jsonItem.getString("biu") + "&ut="  
							+ d.getHours();
					item.mImageUrl = imageUrl;
					// "bat" and "bau" are copied as the banner's action type and action URL. Like
					// "bi", "bt" and "biu", they are required, and a missing one aborts the loop
					// before mRingList is set.
					item.mActionType = jsonItem.getString("bat");
					item.mActionUrl = jsonItem.getString("bau");
					ringList.add(item);
				}
				jsonResponse.mRingList = ringList;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonResponse;
	}
	/**
	 * 获取验证码
	 */
	public ResponseInfo getVerifycode(Context context, String baseServer,String phoneNumber,boolean isOpenMonthly,String toneId) {
		String postContent = ""; 
		// isOpenMonthly true sends type 10001 with no vp; false sends type 10010 plus vp=toneId.
		String type = "10010";
		if(isOpenMonthly){
			type = "10001";
		}
		// The phone number and toneId go into the query string exactly as passed.
		StringBuilder builder = new StringBuilder(baseServer).append(
				"/crbt/cu/vcode.do?pn=").append(phoneNumber).append("&tp=").append(type);
		if(!isOpenMonthly){
			builder.append("&vp=").append(toneId);
		}
		String targetURL = builder.toString();
		Log.i(TAG, "getVerifycode,url=" + targetURL);
		// An empty postContent with GET means no body is written and Content-Length is "0".
		String jsonString = JSONRequestHelper
				.getJSONStringByHttpURLConnection(context, targetURL, postContent,
						GET_METHOD);
		Log.i(TAG, "getVerifycode,result=" + jsonString);
		return jsonString2Object(jsonString);
	}
	/**
	 * 登陆验证
	 */
	public ResponseInfo startUnicomLogin(Context context, String baseServer,String phoneNumber,String password) {
		String postContent = ""; 
		String targetURL = new StringBuilder(baseServer).append(
				"/crbt/cu/login.do?pn=").append(phoneNumber).append("&vc=").append(password).toString();
		// The replace masks the code only in the log line. If the password text also appears
		// elsewhere in the URL, only the "&vc=" occurrence is masked.
		Log.i(TAG, "startUnicomLogin,url=" + targetURL.replace("&vc=" + password, "&vc=***"));
		String jsonString = JSONRequestHelper
				.getJSONStringByHttpURLConnection(context, targetURL, postContent,
						GET_METHOD);
		Log.i(TAG, "startUnicomLogin,result=" + jsonString);
		return jsonString2Object(jsonString);
	}
	/**
	 * 获取登陆密码
	 */
	public ResponseInfo getLoginPassword(Context context, String baseServer,String phoneNumber) {
		String postContent = ""; 
		StringBuilder builder = new StringBuilder(baseServer).append(
				"/crbt/cu/logincode.do?pn=").append(phoneNumber);
		String targetURL = builder.toString();
		Log.i(TAG, "getLoginPassword,url=" + targetURL);
		String jsonString = JSONRequestHelper
				.getJSONStringByHttpURLConnection(context, targetURL, postContent,
						GET_METHOD);
		Log.i(TAG, "getLoginPassword,result=" + jsonString);
		return jsonString2Object(jsonString);
	}
	
	/**
	 * 获取手机是否带有联通彩铃的状态
	 */
	public ResponseInfo checkUnicomCrbt(Context context, String baseServer, String mdn) {
		String postContent = "";
		String targetURL = new StringBuilder(baseServer).append(
				"/crbt/cu/query.do?pn=").append(mdn).toString();
		Log.i(TAG, "checkUnicomCrbt,url=" + targetURL);
		String jsonString = JSONRequestHelper
				.getJSONStringByHttpURLConnection(context, targetURL, postContent,
						GET_METHOD);
		Log.i(TAG, "checkUnicomCrbt,result=" + jsonString);
		ResponseInfo info = null;
		if (jsonString == null) {
			return null;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			String resultCode = jsonObj.getString("r");
			String resultMsg = "";
			int state = 0;
			if (jsonObj.has("d")) {
				resultMsg = jsonObj.getString("d");
			}
			if(jsonObj.has("s")){
				state = jsonObj.getInt("s");
			}
			// The ResponseInfo is built only after every field has been read, so a missing "r" or
			// a non-integer "s" makes the method return null instead of a partial object.
			info = new ResponseInfo();
			info.setResCode(resultCode);
			info.setResMsg(resultMsg);
			info.setState(state);
		} catch (Exception e) {
		}
		return info;
	}
	
	/**
	 * 校验彩铃有效性及价格
	 */
	public ResponseInfo queryRingtoneValidateAndPrice(Context context, String baseServer,String ringId){
		String postContent = ""; 
		StringBuilder builder = new StringBuilder(baseServer).append(
		"/crbt/cu/qryring.do?id=").append(ringId);
		String targetURL = builder.toString();
		Log.i(TAG, "queryRingtoneValidateAndPrice,url=" + targetURL);
		String jsonString = JSONRequestHelper
				.getJSONStringByHttpURLConnection(context, targetURL, postContent,
						GET_METHOD);
		Log.i(TAG, "queryRingtoneValidateAndPrice,result=" + jsonString);

		ResponseInfo info = null;
		if (jsonString == null) {
			return null;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			String resultCode = jsonObj.getString("r");
			String resultMsg = "";
			String validate = "";
			String useDay = "";
			String url = "";
			int price = 0;
			if (jsonObj.has("d")) {
				resultMsg = jsonObj.getString("d");
			}
			if(jsonObj.has("p")){
				price = jsonObj.getInt("p");
			}
			if(jsonObj.has("v")){
				validate = jsonObj.getString("v");
			}
			if(jsonObj.has("a")){
				useDay = jsonObj.getString("a");
			}
			if(jsonObj.has("u")){
				url = jsonObj.getString("u");
			}
			info = new ResponseInfo();
			info.setResCode(resultCode);
			info.setResMsg(resultMsg);
			info.setUrl(url);
			info.setUseDay(useDay);
			info.setValidate(validate);
			info.setPrice(price);
			// The reply fields read here do not include the ring id, so the requested id is copied
			// in to tie the result to its request.
			info.setRequestRingId(ringId);
		} catch (Exception e) {
		}
		return info;
	}
	
	/**
	 * 默认彩铃设置
	 */
	public ResponseInfo setUnicomDefaultRingtone(Context context, String baseServer, String number,
			String toneId) {
		String postContent = "{\"pn\":\"" + number + "\",\"ti\":\"" + toneId
				+ "\"}";
		String url = new StringBuilder(baseServer).append(
				"/crbt/cu/settone.do").toString();
		Log.i(TAG, "setUnicomDefaultRingtone,url=" + url);
		Log.i(TAG, "setUnicomDefaultRingtone,content=" + postContent);
		String jsonString = getJSONStringByHttpURLConnection(context, url,
				postContent, POST_METHOD);
		Log.i(TAG, "setUnicomDefaultRingtone,result=" + jsonString);
		return jsonString2Object(jsonString);
	}

	/**
	 * 免验证码开通彩铃业务
	 */
	public ResponseInfo openUnicomCrbtNoVerifycode(Context context, String baseServer,
			String mdn) {
		// Apart from mdn, every field in this body is a fixed value. The verify-code variant below
		// sends the same fields plus "vc" to a different path.
		String postContent = "{\"ai\":\"" + mdn + "\",\"at\":0"
				+ ",\"pd\":\"\" ,\"st\":0" + ",\"ul\":0,\"de\":\"\""
				+ ",\"op\":\"00\"}";
		String url = new StringBuilder(baseServer).append(
				"/crbt/cu/sub.do").toString();
		Log.i(TAG, "openUnicomCrbtNoVerifycode,url=" + url);
		Log.i(TAG, "openUnicomCrbtNoVerifycode,content=" + postContent);
		String jsonString = getJSONStringByHttpURLConnection(context, url,
				postContent, POST_METHOD);
		Log.i(TAG, "openUnicomCrbtNoVerifycode,result=" + jsonString);
		return jsonString2Object(jsonString);
	}

	/**
	 * 验证码开通彩铃业务
	 */
	public ResponseInfo openUnicomCrbt(Context context, String baseServer, String mdn,
			String verifyCode) {
		String postContent = "{\"ai\":\"" + mdn + "\",\"vc\":\""
				+ verifyCode + "\",\"at\":0" + ",\"pd\":\"\" ,\"st\":0"
				+ ",\"ul\":0,\"de\":\"\"" + ",\"op\":\"00\"}";
		String url = new StringBuilder(baseServer).append(
				"/crbt/cu/subcrbt.do").toString();
		Log.i(TAG, "openUnicomCrbt,url=" + url);
		// The code is masked only in the logged copy of the body. The body actually posted still
		// carries it.
		Log.i(TAG, "openUnicomCrbt,content="
				+ postContent.replace("\"vc\":\"" + verifyCode + "\"", "\"vc\":\"***\""));
		String jsonString = getJSONStringByHttpURLConnection(context, url,
				postContent, POST_METHOD);
		Log.i(TAG, "openUnicomCrbt,result=" + jsonString);
		return jsonString2Object(jsonString);
	}

	/**
	 * 获取彩铃试听
	 */
	public ResponseInfo prelistenUnicomCrbt(Context context, String baseServer, String toneId) {
		String postContent = "";
		// Always requests with st=0 and the given tone id.
		String targetURL = new StringBuilder(baseServer).append(
				"/crbt/cu/trial.do?id=").append(toneId).append("&st=0").toString();
		Log.i(TAG, "prelistenUnicomCrbt,url=" + targetURL);
		String jsonString = JSONRequestHelper
				.getJSONStringByHttpURLConnection(context, targetURL, postContent,
						GET_METHOD);
		Log.i(TAG, "prelistenUnicomCrbt,result=" + jsonString);

		ResponseInfo info = null;
		if (jsonString == null) {
			return null;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			String resultCode = jsonObj.getString("r");
			String resultMsg = "";
			if (jsonObj.has("d")) {
				resultMsg = jsonObj.getString("d");
			}

			// The top-level "s" is an array of format entries, and only the last one is used. An
			// empty array makes getJSONObject(-1) throw, which makes the method return null.
			JSONArray jsonArray = jsonObj.getJSONArray("s");
			int len = jsonArray.length();
			JSONObject jsonObj2 = jsonArray.getJSONObject(len - 1);

			// Inside the entry, "s" is the size and "d" the duration, both read as ints. These are
			// different fields from the top-level "s" array and "d" message. All seven entry
			// fields are required.
			int size = jsonObj2.getInt("s");
			String format = jsonObj2.getString("f");
			String mimeType = jsonObj2.getString("m");
			int bitrate = jsonObj2.getInt("b");
			int duration = jsonObj2.getInt("d");
			
			String lyricsUrl = jsonObj2.getString("l");
			String url = jsonObj2.getString("u");
			info = new ResponseInfo();
			info.setResCode(resultCode);
			info.setResMsg(resultMsg);
			info.setSize(size);
			info.setFormat(format);
			info.setDuration(duration);
			info.setMimetype(mimeType);
			info.setBitrate(bitrate);
			info.setUrl(url);
			info.setLyricsUrl(lyricsUrl);
		} catch (Exception e) {
		}
		return info;
	}

	/**
	 * 订购彩铃
	 */
	public ResponseInfo orderUnicomCrbt(Context context, String baseServer, String number,
			String toneId) {
		// "tt" is sent as the fixed number 1 and "op" as "00". number and toneId are spliced in
		// unescaped.
		String postContent = "{\"cn\":\"" + number + "\",\"tt\":1"
				+ ",\"ti\":\""+ toneId + "\""+ ",\"op\":\"00\"}";
		String url = new StringBuilder(baseServer).append(
				"/crbt/cu/buytone.do").toString();
		Log.i(TAG, "orderUnicomCrbt,url=" + url);
		Log.i(TAG, "orderUnicomCrbt,content=" + postContent);
		String jsonString = getJSONStringByHttpURLConnection(context, url,
				postContent, POST_METHOD);
		Log.i(TAG, "orderUnicomCrbt,result=" + jsonString);
		return jsonString2Object(jsonString);
	}

	/**
	 * Shared parser for the short status replies of getVerifycode, startUnicomLogin,
	 * getLoginPassword, setUnicomDefaultRingtone, both subscription methods, orderUnicomCrbt and
	 * unicomQueryDefaultRing. "r" is required; "d" and "ti" default to "". Any parse failure gives
	 * null, never a partial object.
	 */
	private ResponseInfo jsonString2Object(String jsonString) {
		ResponseInfo info = null;
		if (jsonString == null) {
			return null;
		}
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			String resultCode = jsonObj.getString("r");
			String resultMsg = "";
			if (jsonObj.has("d")) {
				resultMsg = jsonObj.getString("d");
			}
			String toneId = "";
			if (jsonObj.has("ti")) {
				toneId = jsonObj.getString("ti");
			}

			info = new ResponseInfo();
			info.setResCode(resultCode);
			info.setResMsg(resultMsg);
			info.setToneId(toneId);
		} catch (Exception e) {
		}
		return info;
	}

	/**
	 * Pages through a class listing, 20 per request, starting at start. With start 40 the query
	 * ends in "&begin=40&count=20". The raw List holds RingJSONResponse items built by
	 * jsonString2List.
	 */
	public List unicomListByClass(Context context, String baseServer, String classId, int start,
			String carrier) {
		String targetURL = new StringBuilder(baseServer).append(
				"/crbt/gn/classcrbt.do?ca=").append(carrier).append("&ci=")
				.append(classId).append("&begin=").append(start)
				.append("&count=").append(20).toString();
		Log.i(TAG, "unicomListByClass,url=" + targetURL);
		String jsonString = JSONRequestHelper
				.getJSONStringByHttpURLConnection(context, targetURL, "", GET_METHOD);
		Log.i(TAG, "unicomListByClass,result=" + jsonString);
		return jsonString2List(jsonString);
	}

	/**
	 * Same paging and parser as unicomListByClass, but sends the chart id as "li" to the listcrbt
	 * path.
	 */
	public List unicomListByChart(Context context, String baseServer, String chartId, int start,
			String carrier) {
		String targetURL = new StringBuilder(baseServer).append(
				"/crbt/gn/listcrbt.do?ca=").append(carrier).append("&li=")
				.append(chartId).append("&begin=").append(start)
				.append("&count=").append(20).toString();
		Log.i(TAG, "unicomListByChart,url=" + targetURL);
		String jsonString = JSONRequestHelper
				.getJSONStringByHttpURLConnection(context, targetURL, "", GET_METHOD);
		Log.i(TAG, "unicomListByChart,result=" + jsonString);
		return jsonString2List(jsonString);
	}

	/**
	 * 联通获取已定彩铃列表
	 * 
	 * @param currentPage
	 *            当前页数
	 */
	public UnicomRingJSONResponse unicomGetOrderedList(Context context, String baseServer, String phoneNumber, int currentPage) {
		// Asks for 20 entries ("sn") on page currentPage ("pg"). phoneNumber is spliced into the
		// JSON text unescaped.
		String postContent = "{\"pn\":\"" + phoneNumber + "\",\"sn\":\"20\""+ ",\"pg\":\"" + currentPage + "\",\"op\":\"00\"}";
		String url = new StringBuilder(baseServer).append("/crbt/cu/mycrlist.do").toString();
		Log.i(TAG, "unicomGetOrderedList,url=" + url);
		Log.i(TAG, "unicomGetOrderedList,content=" + postContent);
		String jsonString = getJSONStringByHttpURLConnection(context, url, postContent, POST_METHOD);
		Log.i(TAG, "unicomGetOrderedList,result=" + jsonString);
		UnicomRingJSONResponse unicomRingJSONResponse = null;
		if(jsonString == null){
			return null;
		}

		// This logs the same reply a second time under a shorter tag.
		Log.i(TAG, "result="+jsonString);
		try {
			unicomRingJSONResponse = new UnicomRingJSONResponse();
			JSONObject jsonObject = new JSONObject(jsonString);
			unicomRingJSONResponse.mResultCode = jsonObject.getString("r");
			String rd = "";
			if(jsonObject.has("d")){
				rd = jsonObject.getString("d");
			}
			unicomRingJSONResponse.mResultMsg = rd;
			unicomRingJSONResponse.mTotalCount = jsonObject.getString("tc");
			// A total count of exactly "0" skips the list, leaving mRingList unset rather than
			// empty. Any other value, even one that cannot be read as a number, requires an "l"
			// array.
			if(!"0".equals(unicomRingJSONResponse.mTotalCount)){
				JSONArray jsonArray = jsonObject.getJSONArray("l");
				if(jsonArray == null){
					return null;
				}
				List<RingJSONResponse> ringList = new ArrayList<RingJSONResponse>();
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					RingJSONResponse item = new RingJSONResponse();
					JSONObject jsonItem = jsonArray.getJSONObject(i);
					// Each entry needs all eight fields from "i" to "o", and only "ap" is
					// optional. Here any exception returns null for the whole call, unlike the
					// search and banner parsers, which return partial beans.
					item.mRingId = jsonItem.getString("i");
					item.mSongId = jsonItem.getString("si");
					item.mRingName = jsonItem.getString("n");
					item.mSingerName = jsonItem.getString("s");
					item.mPrice = jsonItem.getString("p");
					item.mCustomDate = jsonItem.getString("sd");
					item.mDueDate = jsonItem.getString("vd");
					item.mRingProvider = jsonItem.getString("o");
					if(jsonItem.has("ap")){
						item.mPlatformId = jsonItem.getString("ap");
					}
					ringList.add(item);
				}
				unicomRingJSONResponse.mRingList = ringList;
			}
			
		} catch (Exception e) {
			return null;
		}
		return unicomRingJSONResponse;
	}

	/**
	 * 获取联通当前已设置默认铃声
	 */
	public ResponseInfo unicomQueryDefaultRing(Context context, String baseServer, String number) {
		String url = new StringBuilder(baseServer).append(
				"/crbt/cu/qrytonesetdefaultid.do").toString();
		String postValue = "{\"pn\":\"" + number + "\"}";
		Log.i(TAG, "unicomQueryDefaultRing,url=" + url);
		Log.i(TAG, "unicomQueryDefaultRing,content=" + postValue);
		String jsonString = getJSONStringByHttpURLConnection(context, url,
				postValue, POST_METHOD);
		Log.i(TAG, "unicomQueryDefaultRing,result=" + jsonString);
		return jsonString2Object(jsonString);
	}

	/**
	 * Expects an "s" array whose objects need "i", "n" and "s", with "si" and "tga" optional. One
	 * bad item or a missing array makes the whole result null, so callers never see a partly built
	 * list.
	 */
	private List jsonString2List(String jsonString) {
		if (jsonString == null) {
			return null;
		}
		List ringCharts = null;
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			JSONArray jsonArray = jsonObj.getJSONArray("s");

			if (jsonArray == null) {
				return null;
			}
			ringCharts = new ArrayList();
			for (int i = 0; i < jsonArray.length(); i++) {
				RingJSONResponse tempBean = new RingJSONResponse();
				JSONObject jsonItem = jsonArray.getJSONObject(i);
				tempBean.mRingId = jsonItem.getString("i");
				if (jsonItem.has("si")) {
					tempBean.mSongId = jsonItem.getString("si");
				}
				if (jsonItem.has("tga")) {
					tempBean.mTga = jsonItem.getString("tga");
				}
				tempBean.mRingName = jsonItem.getString("n");
				tempBean.mSingerName = jsonItem.getString("s");

				ringCharts.add(tempBean);
			}
		} catch (Exception e) {
			return null;
		}
		return ringCharts;
	}

	/**
	 * Chart listing through listClassCore, whose reply array is under "ls".
	 */
	public List listChart(Context context, String baseServer, int start) {
		String targetURL = new StringBuilder(baseServer).append(
				"/crbt/api/list").toString();
		return listClassCore(context, targetURL, start, "ls");
	}

	/**
	 * Same as listChart but on the class path, with the reply array under "cs".
	 */
	public List listClass(Context context, String baseServer, int start) {
		String targetURL = new StringBuilder(baseServer).append(
				"/crbt/api/class").toString();
		return listClassCore(context, targetURL, start, "cs");
	}

	/**
	 * Posts "pn" as the start value and "np" as 20, both as JSON strings. Each reply element must
	 * itself be an array of at least two strings, for example ["101","Pop"] becoming mListId "101"
	 * and mListName "Pop".
	 */
	public List listClassCore(Context context, String targetURL, int start, String keyStr) {
		String postContent = "{\"pn\": \"" + start + "\","
				+ "\"np\": \"20\"}";
		Log.d(TAG, "listClass, json content = " + postContent);
		String responseContent = getJSONStringByHttpURLConnection(context,
				targetURL, postContent, POST_METHOD);
		if (responseContent == null) {
			return null;
		}
		Log.i(TAG, "json result = " + responseContent);
		List classList = null;
		try {
			JSONObject json = new JSONObject(responseContent);
			JSONArray array = json.getJSONArray(keyStr);
			if (array == null) {
				return null;
			}
			classList = new ArrayList();
			for (int i = 0; i < array.length(); i++) {
				ClassJSONResponse jsonResponse = new ClassJSONResponse();
				JSONArray arrayItem = array.getJSONArray(i);
				jsonResponse.mListId = arrayItem.getString(0);
				jsonResponse.mListName = arrayItem.getString(1);

				classList.add(jsonResponse);
			}
			// The List's toString output depends on ClassJSONResponse's toString.
			Log.d(TAG, "list: " + classList.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return classList;
	}
	
	/**
	 * Reports 1 only when the reply's "vs" array has the string "1" as its first element. A null
	 * reply, a parse error or any other value gives 0.
	 */
	public int getLocalServerStatusOfVip(Context context, String baseServer) {
		String targetURL = new StringBuilder(baseServer).append(
				"/common/api/config").toString();
		/* [SixEnable]：1 打开，0 关闭 */
		String postContent = "{\"cs\":[SixEnable]}";
		String configJsonString = getJSONStringByHttpURLConnection(context,
				targetURL, postContent, POST_METHOD);
		boolean isVIPFunctionOpened = false;
		try {
			// A null or malformed reply makes this parse throw, and the catch leaves the flag
			// false.
			JSONObject json = new JSONObject(configJsonString);
			isVIPFunctionOpened = "1"
					.equals(json.getJSONArray("vs").getString(0));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isVIPFunctionOpened ? 1 : 0;
	 }

	/**
	 * Posts the chart id under the "li" key and reads ring rows from "cs".
	 */
	public List listByChart(Context context, String baseServer, String type, int start) {
		String targetURL = new StringBuilder(baseServer).append(
				"/crbt/api/listcrbt").toString();
		return listClassDetailsCore(context,targetURL, type,start,"li", "cs");
	}

	/**
	 * Posts the class id under the "ci" key and reads ring rows from "cs".
	 */
	public List listByClass(Context context, String baseServer, String classId, int start) {
		String targetURL = new StringBuilder(baseServer).append(
				"/crbt/api/classcrbt").toString();
		return listClassDetailsCore(context,targetURL, classId,start,"ci", "cs");
	}

	/**
	 * keyOne names the id field in the request body, and keyStr names the reply array. For
	 * example, keyOne "ci", type "12" and start 0 post {"ci":"12","pn": "0","np": "20"}.
	 */
	public List listClassDetailsCore(Context context,String targetURL, String type,int start,String keyOne, String keyStr) {

		String postContent = "{\"" + keyOne + "\":\""+ type + "\",\"pn\": \"" + start + "\","+ "\"np\": \"20\"}";
		Log.d(TAG, "listClassDetailsCore, json content = " + postContent);
		String responseContent = getJSONStringByHttpURLConnection(context,
				targetURL, postContent, POST_METHOD);
		if (responseContent == null) {
			return null;
		}
		Log.i(TAG, "json result = " + responseContent);
		List classList = null;
		try {
			JSONObject json = new JSONObject(responseContent);
			JSONArray array = json.getJSONArray(keyStr);
			if (array == null) {
				return null;
			}

			classList = new ArrayList();
			for (int i = 0; i < array.length(); i++) {
				RingJSONResponse jsonResponse = new RingJSONResponse();
				JSONArray arrayItem = array.getJSONArray(i);
				jsonResponse.mRingId = arrayItem.getString(0);
				jsonResponse.mRingName = arrayItem.getString(1);
				jsonResponse.mSingerName = arrayItem.getString(2);
				// Rows hold id, name and singer. Rows of six or more also carry size, duration and
				// prelisten count at indexes 3 to 5. Rows of four or five elements are treated
				// like rows of three, and rows shorter than three throw, making the whole result
				// null.
				if(arrayItem.length() >= 6){
					jsonResponse.mSize = arrayItem.getString(3);
					jsonResponse.mDuration = arrayItem.getString(4);
					jsonResponse.mPrelistenTimes = arrayItem.getString(5);
				} 
				classList.add(jsonResponse);
			}
			Log.d(TAG, "list: " + classList.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return classList;
	}

	/**
	 * Ring charts share listClassCore with listChart, reading the "ls" array but from the ring
	 * path.
	 */
	public List listRingCharts(Context context, String baseServer, int start) {
		String targetURL = new StringBuilder(baseServer).append(
				"/ring/api/list").toString();
		return listClassCore(context, targetURL, start, "ls");
	}


	/**
	 * Rings in a chart are read from the "rs" array instead of "cs", through the same row layout
	 * as listByChart.
	 */
	public List listRingsByChart(Context context, String baseServer, String type, int start) {
		String targetURL = new StringBuilder(baseServer).append(
				"/ring/api/listring").toString();
		Log.i(TAG,"url="+targetURL);
		return listClassDetailsCore(context,targetURL, type,start,"li", "rs");
	}

	public RingInfo getRingInfoById(Context context, String baseServer, String ringId) {
		String targetURL = new StringBuilder(baseServer).append(
				"/ring/api/ring").toString();
		// ringId is spliced into the JSON text unescaped.
		String postContent = "{\"ri\":\""+ ringId + "\"}";
		Log.i(TAG," url= "+targetURL);
		Log.i(TAG, " getRingInfoById, content = " + postContent);
		String responseContent = getJSONStringByHttpURLConnection(context,
				targetURL, postContent, POST_METHOD);
		if (responseContent == null) {
			return null;
		}
		Log.i(TAG, "json result = " + responseContent);
		RingInfo ringInfo = null;
		try {
			JSONObject json = new JSONObject(responseContent);

			ringInfo = new RingInfo();

			// The reply does not carry the id, so the requested one is stored. "n", "a", "t", "l",
			// "s" and "u" are all required, "tga" is optional, and any missing required field
			// makes the method return null.
			ringInfo.mId = ringId;
			ringInfo.mName = json.getString("n");
			ringInfo.mSinger = json.getString("a");
			ringInfo.mDuration = json.getString("t");
			ringInfo.mLanguage = json.getString("l");
			ringInfo.mSize = json.getString("s");
			ringInfo.mUrl = json.getString("u");
			if (json.has("tga")){
				ringInfo.mTga = json.getString("tga");
			}
			Log.d(TAG, "ringinfo: " + ringInfo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return ringInfo;
	}

	/**
	 * @param api 请求地址
	 * @param postContent json 封装包
	 * @param method 请求方法
	 * @return 响应内容，失败时为 null
	 */
	public static String getJSONStringByHttpURLConnection(Context context, String api, String postContent,
			String method) {
		if (!NetworkUtils.isNetworkAvailable(context)) {
			return null;
		}
		HttpURLConnection connection = null;
		OutputStreamWriter writer = null;
		String resultString = null;
		InputStream inStream = null;
		try {
			// Trimming removes stray spaces or line breaks around the URL before it is parsed.
			api = api.trim();
			connection = (HttpURLConnection) new URL(api)
					.openConnection();
			if (connection == null) {
				return null;
			}
			connection.setConnectTimeout(OUT_OF_CONN_TIME);
			connection.setReadTimeout(OUT_OF_CONN_TIME);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("User-Agent", getUserAgent(context));
			connection.setRequestProperty("Content-Type", "application/json");
			// The length is counted from the body's bytes in the platform default charset, which
			// is also what the OutputStreamWriter below uses, so the header matches the bytes
			// written.
			connection.setRequestProperty("Content-Length",
					String.valueOf(postContent.getBytes().length));
			// Turns "get" or "post" into the uppercase names that HttpURLConnection accepts.
			connection.setRequestMethod(method.toUpperCase());
			// Only POST writes a body: opening the output stream would turn a GET into a POST.
			if (!GET_METHOD.equals(method)) {
				connection.setDoOutput(true);

				writer = new OutputStreamWriter(connection.getOutputStream());
				writer.write(postContent);
				writer.flush();
				writer.close();
			}
			// A 302 is handled like success and its body is read as the reply. Every other status
			// only logs the code and leaves the result null.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK
					|| connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
				// An HTML reply is treated as failure, so HTML text never reaches the JSON
				// parsers.
				if (connection.getContentType() != null
						&& connection.getContentType().contains("text/html")) {
					return null;
				}
				inStream = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Copies the stream in 1024-byte chunks until read returns -1, then decodes all
				// the bytes at once with the platform default charset, so multi-byte characters
				// split across chunks stay intact.
				byte[] temp = new byte[1024];
				int len;
				while ((len = inStream.read(temp)) != -1) {
					out.write(temp, 0, len);
				}
				resultString = new String(out.toByteArray());
			} else {
				Log.i(TAG, "connection response code = "
						+ connection.getResponseCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "Exception");
		} finally {
			// Runs on every path, including the early null returns, so the input stream is closed
			// and the connection released. The writer is already closed inside the POST branch.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return resultString;
	}
	/**
	 * Falls back to "" if ProductConfiguration.getUAString throws any Throwable, so a missing or
	 * failing UA source never breaks a request; the header is then sent with an empty value.
	 */
	public static String getUserAgent(Context context) {
        String userAgent = "";
        try {
            userAgent = ProductConfiguration.getUAString();
        } catch (Throwable e) {}
        return userAgent;
    }
    /**
     * Reads a system property. SystemProperties.get returns "" when the property is not set.
     */
    public static String getRomVersion() {
        return SystemProperties.get("ro.gn.gnromvernumber");
    }
    /**
     * Returns the device model string from the standard "ro.product.model" property.
     */
    public static String getDeviceMode() {
        return SystemProperties.get("ro.product.model");
    }
    /**
     * getDeviceId needs the READ_PHONE_STATE permission. Without it, this call throws a
     * SecurityException to the caller, because nothing here catches it.
     */
    public static String getImeiNumber(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }
}
