/*
 * Job that performs one HTTP request on a pool thread and reports the outcome through
 * OnlineTask.sendMsg. The full constructor strips spaces and stamps the commit time used for queue
 * order. runTask opens the connection and either streams the body into the named file or reads it
 * into bytes. A reply other than 200, HTML content, an I/O error and a malformed URL each map to a
 * Constant error code. cancelTask may be called from another thread; it sets the flag and
 * disconnects.
 */
package com.obtatec.ringtone.communication;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class HttpTask extends OnlineTask {
	private static final String TAG = "Online_HttpTask";
	HttpURLConnection mConn ;
	private int mTestData;
	private String mUrl;
	private String mJsonData;
	private String mMethod;
	private String mFileName;

	HttpTask(String url, String data, Handler handler, String httpMethod, int taskId, String fileName, long fileSize) {
		// Every space is removed, not only leading or trailing ones, so "a b.mp3" becomes
		// "ab.mp3".
		url=url.replace(" ","");//在url中去掉空格
		
		if(fileName!=null){
			fileName=fileName.replace(" ","");
		}
		
		mUrl = url;
		mJsonData = data;
		mHandler = handler;
		mTaskId = taskId;
		mCommitTime = new Date().getTime();
		// A null method falls back to GET.
		if(httpMethod!=null){
			mMethod = httpMethod;
		}else{
			mMethod = "GET";
		}
		if(fileName!=null){
			mFileName = fileName.trim();
			Log.i(TAG, fileName);
		}
		// A zero size leaves mFileSize at 0, which turns off progress reports in getFile.
		if(fileSize!=0){
			mFileSize = fileSize;
		}
	}
	
	/**
	 * No commit time is set here, so mCommitTime stays 0 and sorts ahead of every stamped task
	 * under FIFO.
	 */
	HttpTask(int data, Handler handler){	
		mTestData = data;
		mHandler = handler;
	}

	@Override
	public void runTask() {
		Log.i(TAG, "runTask");
		runHttpTask(mUrl, null, mJsonData);
	}
	
	
	void runTestPrint(){
		for (int i = 1; i <=  2; i++) {
			if(mCancelFlag){
				break;
			}
			try {
				Log.i(TAG, "Prio is : " + mTestData + "---" + i);
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	void runHttpTask(String urlStr , String postArgs, String jsonArgs) {
		// A task cancelled before it starts reports the cancel without opening a connection.
		if (mCancelFlag) {
			sendMsg(Constant.TASK_CANCELED, null, mTaskId);
		} else if (urlStr == null) {
			// A task from the test constructor has no URL.
			super.sendMsg(Constant.URL_ERROR, null, mTaskId);
		} else {
			try {// create url by urlStr
				URL url = new URL(urlStr);
				try {// create HttpURLConnection by url
					mConn = (HttpURLConnection) url.openConnection();

					if (mConn == null) {
						sendMsg(Constant.NETWORK_EXCEPTION, null, mTaskId);
					} else{
						mConn.setRequestMethod(mMethod);
						mConn.setConnectTimeout(6 * 1000);
						mConn.setReadTimeout(90*1000);
						Log.d(TAG, "runHttpTask url = " + mConn.getURL());

						// getResponseCode sends the request, so connect and read timeouts surface
						// here as an IOException.
						if (mConn.getResponseCode() == 200) {
							// A 200 reply typed text/html is treated as a CMCC error page, not as
							// payload.
							if (mConn.getContentType()!= null && mConn.getContentType().contains("text/html")){
								super.sendMsg(Constant.CMCC_EXCEPTION, null, mTaskId);
							}else {
								mIns = mConn.getInputStream();
								if (mFileName != null) {
									File outFile = super.getFile(mIns, mFileName);
									// After a cancel in mid-stream, getFile has already sent
									// TASK_CANCELED, so no RECEIVE follows.
									if (!mCancelFlag) {
										super.sendMsg(Constant.RECEIVE, outFile, mTaskId);
									}
								} else {
									byte[] receiveBy = super.readInStream(mIns);
									if (!mCancelFlag) {
										super.sendMsg(Constant.RECEIVE, receiveBy, mTaskId);
									}
								}
							}
						} else {
							super.sendMsg(Constant.NETWORK_EXCEPTION, null, mTaskId);
						}
					}
					// end the task or cancel!
				} catch (IOException e) {
					Log.i(TAG, "IOException");
					// An IOException that follows a cancel is reported as a cancel rather than a
					// network failure.
					if (mCancelFlag) {
						sendMsg(Constant.TASK_CANCELED, null, mTaskId);
					} else {
						sendMsg(Constant.NETWORK_EXCEPTION, null, mTaskId);
					}
					e.printStackTrace();
				}
				// end the task or cancel!	
			} catch (MalformedURLException e) {
				Log.i(TAG, "MalformedURLException");
				super.sendMsg(Constant.URL_ERROR, null, mTaskId);
				e.printStackTrace();
			}
		}
	}

	
	@Override
	public int getProgress(){
		return 0;
	}
	@Override
	public void cancelTask(){
		// The flag is set before disconnecting so the reading thread sees it if its stream fails.
		// The cancel sent here is the message the handler gets, because sendMsg lets only the
		// first final message through.
		mCancelFlag = true;
		if(mConn != null){
			mConn.disconnect();
		}
		sendMsg(Constant.TASK_CANCELED, null, mTaskId);
	}
}
