/*
 * Sends a POST with a byte body and an OEPAUTH Authorization header built from GetAppInfoInterface
 * values. execute writes the body and returns the response stream only for HTTP 200, and request
 * drains that stream into a UTF-8 string. request returns null when execute gave no stream, and an
 * empty string when reading or decoding throws.
 */
package com.obtatec.ringtone.cmcc;

import android.content.Context;
import android.util.Log;

import com.amigo.utils.ProductConfiguration;
import com.cmsc.cmmusic.init.GetAppInfoInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 该类主要用于向HTTP服务器发送请求并返回结果
 */
public class CmccRequestCore {

	private static final String TAG = "CmccRequestCore";

	private CmccRequestCore() {
		super();
	}

	/**
	 * 向HTTP服务器发送请求并返回结果
	 * 
	 * @param ctx
	 *            当前上下文
	 * @param url
	 *            请求的url
	 * @param contentBytes
	 *            发送的字节流
	 * @return 返回HTTP服务器结果
	 */
	public static String request(Context ctx, String url, byte[] contentBytes,
			String imsi) {
		String responseBody = "";
		InputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			byte[] buffer = new byte[1024];
			in = execute(ctx, url, contentBytes, imsi);
			if (in == null) {
				return null;
			}

			int count;
			// Reads in chunks of up to 1024 bytes until read returns -1, so a 2500-byte reply
			// needs at least three reads.
			while ((count = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, count);
			}

			responseBody = new String(out.toByteArray(), "UTF-8");
			Log.i(TAG, "responseBody =" + responseBody);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// The finally block also runs on the early null return, so out is closed there too.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return responseBody;
	}

	public static InputStream execute(Context ctx, String strUrl,
			byte[] contentBytes, String imsi) {
		InputStream in = null;
		OutputStream out = null;

		try {
			URL url;
			HttpURLConnection httpurlconnection;

			url = new URL(strUrl);
			httpurlconnection = (HttpURLConnection) url.openConnection();
			httpurlconnection.setDoOutput(true);
			httpurlconnection.setDoInput(true);
			// Connecting and reading each time out after 15 seconds. A timeout is caught below and
			// yields null.
			httpurlconnection.setConnectTimeout(15000);
			httpurlconnection.setReadTimeout(15000);
			httpurlconnection.setUseCaches(false);
			httpurlconnection.setRequestMethod("POST");

			String IMSI;
			// On multi-SIM devices the IMSI is looked up with the caller's imsi argument.
			// Otherwise getIMSI is used and the argument is ignored.
			if (TelephonyUtils.hasMultiSim()) {
				IMSI = GetAppInfoInterface.getIMSI2(imsi, ctx);
			} else {
				IMSI = GetAppInfoInterface.getIMSI(ctx);
			}
			String WWWAuth = "OEPAUTH realm=\"OEP\",IMSI=\"" + IMSI
					+ "\",appID=\"" + GetAppInfoInterface.getAppid(ctx)
					+ "\",pubKey=\"" + GetAppInfoInterface.getSign(ctx)
					+ "\",netMode=\"" + GetAppInfoInterface.getNetMode(ctx)
					+ "\",packageName=\"" + GetAppInfoInterface.getPackageName(ctx) + "\",version=\"" + GetAppInfoInterface.getSDKVersion()
					+ "\"";
			Log.d(TAG, "execute, authorization header set");
			httpurlconnection.addRequestProperty("Authorization", WWWAuth);

			// contentBytes must be non-null. A null body throws here and the method returns null.
			httpurlconnection.setRequestProperty("Content-length", ""
					+ contentBytes.length);
			httpurlconnection.setRequestProperty("Accept", "*/*");
			httpurlconnection.setRequestProperty("Content-Type", "*/*");
			httpurlconnection.setRequestProperty("User-Agent", getUAString());
			httpurlconnection.setRequestProperty("Connection", "Keep-Alive");
			httpurlconnection.setRequestProperty("Charset", "UTF-8");
			Log.d(TAG, "httpConn before: httpConn body "
					+ httpurlconnection.toString());
			out = httpurlconnection.getOutputStream();
			out.write(contentBytes);

			out.flush();

			// Reading the response code completes the exchange.
			int responseCode = httpurlconnection.getResponseCode();
			Log.d(TAG, "responseCode = " + responseCode);
			// Only on 200 is the stream returned, and the caller then owns it and must close it,
			// as request does. Any other code disconnects and returns null.
			if (HttpURLConnection.HTTP_OK == responseCode) {
				in = httpurlconnection.getInputStream();

			} else {
				httpurlconnection.disconnect();
			}
		} catch (Throwable t) {
			// Any throwable, such as a bad URL or a timeout, is logged here and leaves in null.
			Log.e(TAG, t.getMessage(), t);
		} finally {
			// The request body stream is closed on every path, while the response stream stays
			// open for the caller.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return in;
	}

	private static String getUAString() {
		String uaString = "";
		// Any Throwable from ProductConfiguration falls back to an empty User-Agent.
		try {
			uaString = ProductConfiguration.getUAString();
		} catch (Throwable e) {
			uaString = "";
		}
		return uaString;
	}

}
