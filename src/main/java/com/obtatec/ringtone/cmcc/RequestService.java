/*
 * Builds small UTF-8 XML request bodies and posts them through CmccRequestCore, with the caller's
 * IMSI, to paths appended to a caller-supplied server address. Replies come back in one of two
 * forms. Text replies go to one shared CrbtXmlParser, together with what the response object
 * returns from getResInfo() and getResKey(). Stream replies are walked here with Android's
 * XmlPullParser into ResponseInfo or UnicomRingJSONResponse objects. One instance per process is
 * reused through getInstance, and most methods return null when no reply is obtained.
 */
package com.obtatec.ringtone.cmcc;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.obtatec.ringtone.unicom.UnicomRingJSONResponse;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class RequestService {
    private static final String TAG = "RequestService";
    /**
     * Guards the Log.d calls below; startCmccSearch logs its request with Log.i whether or not
     * this flag is set.
     */
    private static final boolean DEBUG_ENABLED = true;

    /**
     * Kept for the lifetime of the singleton and passed to every CmccRequestCore call and to
     * JSONRequestHelper.
     */
    private Context mContext;
    /**
     * Created lazily by getInstance; every later call returns this same object and ignores the
     * context it is given.
     */
    private static RequestService sService;
    /**
     * One parser instance is shared by all the text-based methods below.
     */
    private CrbtXmlParser mCrbtXmlParser;

    private RequestService(Context context) {
        mContext = context;
        mCrbtXmlParser = new CrbtXmlParser();
    }

    /**
     * Returns the process-wide instance, building it on the first call with that call's context.
     */
    public static RequestService getInstance(Context context) {
        if (sService == null) {
            sService = new RequestService(context);
        }
        return sService;
    }

    /**
     * Orders ringId in one step, choosing the member path when isVip is true and the plain one
     * otherwise. For example, a base S with isVip true posts to S/1.0/crbt/simpMemberOrder.
     * Returns null when no text comes back.
     */
    public CrbtResponseCommon oneKeyOrder(String serverAddress, String imsi, String ringId,
             boolean isVip) {
        CrbtResponseCommon oneKeyOrderResponse = null;
        StringBuilder builder = new StringBuilder(serverAddress);
        if (isVip) {
            builder.append("/1.0/crbt/simpMemberOrder");
        } else {
            builder.append("/1.0/crbt/simpOrder");
        }
        // ringId is placed between the musicId tags without escaping, so it must not contain XML
        // markup characters.
        String request = "<?xml version='1.0' encoding='UTF-8'?><request><musicId>" + ringId
                + "</musicId></request>";
        try {
            // Java always supports UTF-8, so the UnsupportedEncodingException branch below does
            // not run in practice.
            byte[] contentBytes = request.getBytes("UTF-8");
            if(DEBUG_ENABLED) Log.d(TAG, "oneKeyOrder, request = " + request);
            if(DEBUG_ENABLED) Log.d(TAG, "oneKeyOrder, content = " + builder.toString());
            // request returns the reply body as text, or null, which leaves the result null.
            String results = CmccRequestCore.request(mContext, builder.toString(), contentBytes,
                     imsi);
            if(DEBUG_ENABLED) Log.d(TAG, "oneKeyOrder, result = " + results);
            if (results != null) {
                oneKeyOrderResponse = new CrbtResponseCommon();
                // Which fields are read depends on what getResKey returns for this response class;
                // the same pattern repeats in the text-based methods below.
                mCrbtXmlParser.parseXml(oneKeyOrderResponse.getResInfo(),
                        oneKeyOrderResponse.getResKey(), results);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return oneKeyOrderResponse;
    }

    public int getLocalServerStatusOfVip(String serverAddress) {
        // Delegates to the JSON helper's singleton, passing this service's stored context.
        return JSONRequestHelper.getInstance().getLocalServerStatusOfVip(mContext, serverAddress);
    }

    /**
     * Searches by keyword, one page of 20 results at a time, with pageNumber copied into the body
     * unchanged. Returns the parsed page, or null when the call throws or result2List receives no
     * stream.
     */
    public UnicomRingJSONResponse startCmccSearch(String serverAddress, String key, int pageNumber,
            String imsi) {
        InputStream results = null;
        try {
            // The key is URL-encoded before it goes into the XML, so "a b" is sent as a+b and
            // non-ASCII characters become %XX UTF-8 escapes; keyType is fixed at 0.
            String request = "<?xml version='1.0' encoding='UTF-8'?><request>" + "<key>"
                    + URLEncoder.encode(key, "utf-8") + "</key><keyType>0</keyType><pageNumber>"
                    + pageNumber + "</pageNumber><numberPerPage>20</numberPerPage></request>";
            StringBuilder stringBuilder = new StringBuilder(serverAddress);
            stringBuilder.append("/1.0/search/music/listbykey");
            String searchUrl = stringBuilder.toString();
            byte[] contentBytes = request.getBytes("UTF-8");
            Log.i(TAG, "startCmccSearch,request=" + request);
            // execute returns an InputStream instead of text, and this class closes each such
            // stream itself.
            results = CmccRequestCore.execute(mContext, searchUrl, contentBytes, imsi);
            return result2List(results);
        } catch (Exception e) {
            // The stream is closed here only on the exception path. On success it is handed to
            // result2List, which closes it.
            if (results != null) {
                try {
                    results.close();
                } catch (Exception e1) {
                }
            }
        }
        // Reached only after an exception, since the success path returns from inside the try.
        return null;
    }

    /**
     * Returns null for a null stream. If parsing fails partway, the response keeps any code and
     * message already read, but mRingList is left unset. The stream is closed on return.
     */
    private UnicomRingJSONResponse result2List(InputStream content) {
        UnicomRingJSONResponse response = null;
        if (content == null) {
            return response;
        }
        RingJSONResponse item = null;
        ArrayList<RingJSONResponse> list = null;
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(content, "UTF-8");
            // The parser reports START_DOCUMENT first, so response and list exist before any tag
            // is handled.
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = xmlPullParser.getName();
                        // resCode and resMsg fill the response header; every other recognised tag
                        // writes into the current MusicInfo item.
                        if ("resCode".equals(tagName)) {
                            response.mResultCode = xmlPullParser.nextText();
                        } else if ("resMsg".equals(tagName)) {
                            response.mResultMsg = xmlPullParser.nextText();
                        } else if ("MusicInfo".equals(tagName)) {
                            item = new RingJSONResponse();
                        } else if ("musicId".equals(tagName)) {
                            item.mRingId = xmlPullParser.nextText();
                        } else if ("crbtValidity".equals(tagName)) {
                            item.mDueDate = xmlPullParser.nextText();
                        } else if ("price".equals(tagName)) {
                            item.mPrice = xmlPullParser.nextText();
                        } else if ("songName".equals(tagName)) {
                            item.mRingName = xmlPullParser.nextText();
                        } else if ("singerName".equals(tagName)) {
                            item.mSingerName = xmlPullParser.nextText();
                        } else if ("crbtListenDir".equals(tagName)) {
                            item.mPlayUrl = xmlPullParser.nextText();
                        }
                        break;
                    case XmlPullParser.START_DOCUMENT:
                        response = new UnicomRingJSONResponse();
                        list = new ArrayList<RingJSONResponse>();
                        break;
                    case XmlPullParser.END_TAG:
                        if ("MusicInfo".equals(xmlPullParser.getName())) {
                            // Items are appended in document order, so the list keeps the server's
                            // ordering.
                            list.add(item);
                            item = null;
                        }
                        break;
                }
                // After nextText() the parser sits on that element's end tag, so this next() moves
                // past it. Only end tags of elements not read with nextText(), such as MusicInfo,
                // reach the END_TAG branch.
                eventType = xmlPullParser.next();
            }
            if (response != null) {
                response.mRingList = list;
            }
        } catch (Exception e) {
        } finally {
            try {
                content.close();
            } catch (Exception e) {
            }
        }
        return response;
    }

    /**
     * Posts an empty request element to /1.0/crbt/open/check. Returns a
     * CmccCrbtResponse.CrbtOpenCheckResponse through the common base type, or null when no text
     * comes back.
     */
    public CrbtResponseCommon checkCrbt(String serverAddress, String imsi) {
        String request = "<?xml version='1.0' encoding='UTF-8'?><request></request>";
        CmccCrbtResponse.CrbtOpenCheckResponse checkResponse = null;
        StringBuilder builder = new StringBuilder(serverAddress);
        builder.append("/1.0/crbt/open/check");
        String requestUrl = builder.toString();
        try {
            byte[] contentBytes = request.getBytes("UTF-8");
            if(DEBUG_ENABLED) Log.d(TAG, "checkCrbt,url=" + requestUrl);
            String results = CmccRequestCore.request(mContext, requestUrl, contentBytes, imsi);
            if(DEBUG_ENABLED) Log.d(TAG, "checkCrbt, results=" + results);
            if (results != null) {
                checkResponse = new CmccCrbtResponse.CrbtOpenCheckResponse();
                mCrbtXmlParser.parseXml(checkResponse.getResInfo(), checkResponse.getResKey(),
                        results);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return checkResponse;
    }

    /**
     * Same empty-body pattern as checkCrbt against /1.0/crbt/open, but the result is a plain
     * CrbtResponseCommon.
     */
    public CrbtResponseCommon openCrbt(String serverAddress, String imsi) {
        String request = "<?xml version='1.0' encoding='UTF-8'?><request></request>";
        CrbtResponseCommon openResponse = null;
        StringBuilder builder = new StringBuilder(serverAddress);
        builder.append("/1.0/crbt/open");
        String requestUrl = builder.toString();
        if(DEBUG_ENABLED) Log.d(TAG, "openCrbt, url=" + requestUrl);
        try {
            byte[] contentBytes = request.getBytes("UTF-8");
            String results = CmccRequestCore.request(mContext, requestUrl, contentBytes, imsi);
            if(DEBUG_ENABLED) Log.d(TAG, "openCrbt, results=" + results);
            if (results != null) {
                openResponse = new CrbtResponseCommon();
                mCrbtXmlParser.parseXml(openResponse.getResInfo(), openResponse.getResKey(),
                        results);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return openResponse;
    }

    /**
     * Posts type unescaped to /1.0/user/member/open and reads only resCode and resMsg from the
     * streamed reply; other tags are ignored.
     */
    public ResponseInfo openVip(String serverAddress, String imsi, String type) {
        ResponseInfo vipInfo = null;
        InputStream stream = null;
        try {
            String request = "<?xml version='1.0' encoding='UTF-8'?><request>" + "<type>" + type
                    + "</type></request>";
            StringBuilder builder = new StringBuilder(serverAddress);
            builder.append("/1.0/user/member/open");
            String requestUrl = builder.toString();
            byte[] contentBytes = request.getBytes("UTF-8");
            stream = CmccRequestCore.execute(mContext, requestUrl, contentBytes, imsi);
            // A null stream returns null before any parsing, and the finally block then has
            // nothing to close.
            if (stream == null) {
                return vipInfo;
            }
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(stream, "UTF-8");
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // START_DOCUMENT is reported before any tag, so the setters below always
                        // have a ResponseInfo to write to.
                        vipInfo = new ResponseInfo();
                        break;

                    case XmlPullParser.START_TAG:
                        String tagName = xmlPullParser.getName();
                        if ("resCode".equals(tagName)) {
                            vipInfo.setResCode(xmlPullParser.nextText());
                        } else if ("resMsg".equals(tagName)) {
                            vipInfo.setResMsg(xmlPullParser.nextText());
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            // After a parse error the method still returns what vipInfo holds, for example an
            // object with only resCode set if the failure came after that tag.
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
        return vipInfo;
    }

    /**
     * Same body as oneKeyOrder, but always posted to /1.0/crbt/order with no VIP choice.
     */
    public CrbtResponseCommon orderCrbt(String serverAddress, String imsi, String ringId) {
        CrbtResponseCommon orderResponse = null;
        StringBuilder builder = new StringBuilder(serverAddress);
        builder.append("/1.0/crbt/order");
        String requestUrl = builder.toString();
        if(DEBUG_ENABLED) Log.d(TAG, "orderCrbt, request url: " + requestUrl);
        String request = "<?xml version='1.0' encoding='UTF-8'?><request><musicId>" + ringId
                + "</musicId></request>";
        try {
            byte[] contentBytes = request.getBytes("UTF-8");
            String results = CmccRequestCore.request(mContext, requestUrl, contentBytes, imsi);
            if(DEBUG_ENABLED) Log.d(TAG, "orderCrbt, result = " + results);
            if (results != null) {
                orderResponse = new CrbtResponseCommon();
                mCrbtXmlParser.parseXml(orderResponse.getResInfo(), orderResponse.getResKey(),
                        results);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return orderResponse;
    }

    /**
     * Posts ringId to /1.0/crbt/prelisten. This catch takes every Exception, so an exception from
     * the request or the parser is printed and the method returns whatever prelistenResponse holds
     * at that point.
     */
    public CrbtResponseCommon prelistenCrbt(String serverAddress, String imsi, String ringId) {
        CmccCrbtResponse.CrbtPrelistenResponse prelistenResponse = null;
        StringBuilder builder = new StringBuilder(serverAddress);
        builder.append("/1.0/crbt/prelisten");
        String requestUrl = builder.toString();
        if(DEBUG_ENABLED) Log.d(TAG, "prelistenCrbt, request url: " + requestUrl);
        String request = "<?xml version='1.0' encoding='UTF-8'?><request><musicId>" + ringId
                + "</musicId></request>";
        try {
            byte[] contentBytes = request.getBytes("UTF-8");
            String results = CmccRequestCore.request(mContext, requestUrl, contentBytes, imsi);
            if(DEBUG_ENABLED) Log.d(TAG, "prelistenCrbt, result = " + results);
            if (results != null) {
                prelistenResponse = new CmccCrbtResponse.CrbtPrelistenResponse();
                mCrbtXmlParser.parseXml(prelistenResponse.getResInfo(),
                        prelistenResponse.getResKey(), results);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prelistenResponse;
    }

    public CrbtResponseCommon streamQuery(String serverAddress, String imsi, String ringId) {
        // The response object is created before the call rather than after a reply arrives. Unless
        // an exception escapes, the caller gets a non-null object and must inspect its fields to
        // learn whether the query worked.
        CmccCrbtResponse.StreamQueryResponse queryResponse = new CmccCrbtResponse.StreamQueryResponse();
        StringBuilder builder = new StringBuilder(serverAddress);
        builder.append("/1.0/stream/query");
        String requestUrl = builder.toString();
        if(DEBUG_ENABLED) Log.d(TAG, "streamQuery, request url: " + requestUrl);
        String request = "<?xml version='1.0' encoding='UTF-8'?><request><musicId>" + ringId
                + "</musicId></request>";
        try {
            byte[] contentBytes = request.getBytes("UTF-8");
            String results = CmccRequestCore.request(mContext, requestUrl, contentBytes, imsi);
            mCrbtXmlParser.parseXml(queryResponse.getResInfo(), queryResponse.getResKey(), results);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return queryResponse;
    }

    /**
     * Sends ringId and the receiving number phone in one body to /1.0/crbt/present; both are
     * inserted without escaping.
     */
    public CrbtResponseCommon presentCrbt(String serverAddress, String imsi, String phone,
            String ringId) {
        CrbtResponseCommon presentResponse = null;
        StringBuilder builder = new StringBuilder(serverAddress);
        builder.append("/1.0/crbt/present");
        String requestUrl = builder.toString();
        if(DEBUG_ENABLED) Log.d(TAG, "streamQuery, request url: " + requestUrl);
        String request = "<?xml version='1.0' encoding='UTF-8'?><request><musicId>" + ringId
                + "</musicId><receivemdn>" + phone + "</receivemdn></request>";
        try {
            byte[] contentBytes = request.getBytes("UTF-8");
            String results = CmccRequestCore.request(mContext, requestUrl, contentBytes, imsi);
            if (results != null) {
                presentResponse = new CrbtResponseCommon();
                mCrbtXmlParser.parseXml(presentResponse.getResInfo(), presentResponse.getResKey(),
                        results);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return presentResponse;
    }

    /**
     * Queries /1.0/crbt/box/query with an empty request and leaves all parsing to getToneInfo.
     */
    public ResponseInfo getOrderedRingList(String serverAddress, String imsi) {
        String request = "<?xml version='1.0' encoding='UTF-8'?><request></request>";
        StringBuilder builder = new StringBuilder(serverAddress);
        builder.append("/1.0/crbt/box/query");
        String requestUrl = builder.toString();
        if(DEBUG_ENABLED) Log.d(TAG, "getOrderedRingList, request url: " + requestUrl);
        return getToneInfo(request, requestUrl, imsi);
    }

    /**
     * Wraps phone in an MSISDN element and reuses getToneInfo, so the result has the same shape as
     * getOrderedRingList.
     */
    public ResponseInfo queryCrbtByNumber(String serverAddress, String imsi, String phone) {
        String request = "<?xml version='1.0' encoding='UTF-8'?><request>" + "<MSISDN>" + phone
                + "</MSISDN></request>";
        StringBuilder builder = new StringBuilder(serverAddress);
        builder.append("/1.0/crbt/msisdn/query");
        String requestUrl = builder.toString();
        if(DEBUG_ENABLED) Log.d(TAG, "queryCrbtByNumber, request url: " + requestUrl + ", number"
                + phone);
        return getToneInfo(request, requestUrl, imsi);
    }

    /**
     * Posts an already built body to requestUrl and builds a ResponseInfo from the streamed XML:
     * resCode, resMsg, and one ToneInfo per ToneInfo element, in document order. Unlike openVip
     * and result2List, any parse error returns null and discards partial data; a null stream also
     * returns null.
     */
    public ResponseInfo getToneInfo(String request, String requestUrl, String imsi) {
        ResponseInfo responseInfo = null;
        InputStream stream = null;
        try {
            byte[] contentBytes = request.getBytes("UTF-8");
            stream = CmccRequestCore.execute(mContext, requestUrl, contentBytes, imsi);
            if (stream == null) {
                return responseInfo;
            }
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(stream, "UTF-8");
            ToneInfo toneInfo = null;
            ArrayList<ToneInfo> toneInfoList = null;
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        responseInfo = new ResponseInfo();
                        toneInfoList = new ArrayList<ToneInfo>();
                        break;
                    case XmlPullParser.START_TAG:
                        String tagName = xmlPullParser.getName();
                        if ("resCode".equals(tagName)) {
                            responseInfo.setResCode(xmlPullParser.nextText());
                        } else if ("resMsg".equals(tagName)) {
                            responseInfo.setResMsg(xmlPullParser.nextText());
                        } else if ("ToneInfo".equals(tagName)) {
                            // toneInfo is replaced at each ToneInfo start tag. Child tags such as
                            // toneID are handled only inside a ToneInfo element; one outside it
                            // meets a null toneInfo, reaches the catch below and makes the method
                            // return null.
                            toneInfo = new ToneInfo();
                        } else if ("toneID".equals(tagName)) {
                            toneInfo.setToneId(xmlPullParser.nextText());
                        } else if ("toneName".equals(tagName)) {
                            toneInfo.setToneName(xmlPullParser.nextText());
                        } else if ("toneNameLetter".equals(tagName)) {
                            toneInfo.setToneNameLetter(xmlPullParser.nextText());
                        } else if ("singerName".equals(tagName)) {
                            toneInfo.setSingerName(xmlPullParser.nextText());
                        } else if ("singerNameLetter".equals(tagName)) {
                            toneInfo.setSingerNameLetter(xmlPullParser.nextText());
                        } else if ("price".equals(tagName)) {
                            toneInfo.setPrice(xmlPullParser.nextText());
                        } else if ("toneValidDay".equals(tagName)) {
                            toneInfo.setToneValidDay(xmlPullParser.nextText());
                        } else if ("tonePreListenAddress".equals(tagName)) {
                            toneInfo.setTonePrelistenAddress(xmlPullParser.nextText());
                        } else if ("toneType".equals(tagName)) {
                            toneInfo.setToneType(xmlPullParser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Only end tags not already consumed by nextText() arrive here, which
                        // includes the end of each ToneInfo element.
                        if ("ToneInfo".equals(xmlPullParser.getName())) {
                            toneInfoList.add(toneInfo);
                            toneInfo = null;
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }
            // The list is attached only after the whole document is read, so a reply with no
            // ToneInfo elements yields an empty list rather than null.
            if (responseInfo != null) {
                responseInfo.setToneInfoList(toneInfoList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returning from the catch still runs the finally block, so the stream is closed on
            // this path too.
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
        return responseInfo;
    }
}
