/*
 * Base for pool jobs that stream a response and report to a Handler. readInStream and getFile read
 * in 1 KB chunks, stop once mCancelFlag is set, close the stream and turn failures into Constant
 * codes; getFile also posts progress. sendMsg wraps each report in a map of task id and data, and
 * lets at most one final message through per task. compareTo orders queued jobs by commit time
 * according to ThreadPool.PRIO_POLICY.
 */
package com.obtatec.ringtone.communication;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 功 能：在线服务的任务基类，可用来作为异步任务来执行网络请求，并将处理结果发到后台用来通知UI线程，进行更新
 */
public abstract class OnlineTask implements ThreadPool.Job {
	/**
	 * Written by cancelTask from the cancelling thread and checked by the worker between chunks.
	 */
	Boolean mCancelFlag = false;
	/**
	 * Expected total bytes; 0 means unknown and suppresses progress.
	 */
	double mFileSize;
	long mCommitTime;
	private static final String TAG = "Online_Task";
	Handler mHandler;
	InputStream mIns;
	byte[] mBdata;
	String mData;
	int mTaskId;
	/**
	 * Becomes true after the first message that is not a progress update; sendMsg drops every
	 * message after that.
	 */
	boolean mTaskOver = false;

	/**
	 * 从输入流里读取数据
	 * 
	 * @param ins
	 * @return bArrayout.toByteArray()
	 */

	protected byte[] readInStream(InputStream ins) {
		ByteArrayOutputStream bArrayout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			// The flag is checked before each read, so a cancel takes effect at the next chunk
			// unless a blocked read throws first.
			while ((!mCancelFlag) && ((len = ins.read(buffer)) != -1)) {
				bArrayout.write(buffer, 0, len);
			}
			if (mCancelFlag) {
				sendMsg(Constant.TASK_CANCELED, null, mTaskId);
			}
		} catch (IOException e) {
			if (mCancelFlag) {
				sendMsg(Constant.TASK_CANCELED, null, mTaskId);
			} else {
				sendMsg(Constant.NETWORK_EXCEPTION, null, mTaskId);
			}
			e.printStackTrace();
		} finally {
			try {
				bArrayout.close();
				ins.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// After an error or cancel this still returns what was read so far; the message already
		// sent sets mTaskOver, so a later RECEIVE is dropped.
		return bArrayout.toByteArray();
	}

	/**
	 *      
	 * 功能： 将数据写入文件形式
	 * @param ins
	 * @param fileName
	 * @return file
	 */
	protected File getFile(InputStream ins, String fileName)  { // 将数据用文件形式保存
	    Log.i(TAG, "fileName is : " + fileName);
		File file = new File(fileName);
		FileOutputStream outToClose = null;
		try {
		    outToClose = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int len = 0;
			double count = 0;
			double oriPercent = 0;
			while ((!mCancelFlag) && ((len = ins.read(buffer)) != -1)) {
			    outToClose.write(buffer, 0, len);
				count += len;
				if(mFileSize != 0){
					// A report goes out when the fraction has grown by at least one point since
					// the last report, or when the count equals the size. With mFileSize 200000,
					// 2048 bytes gives 0.01024 and reports 1; the next report comes at 4096 bytes
					// if the reads fill the buffer.
					if ((count / mFileSize - oriPercent >= 0.01) || (count == mFileSize)) {
						oriPercent = count / mFileSize;
						sendMsg(Constant.PROGRESS_UPDATE, (int) ((count / mFileSize) * 100), mTaskId);
					}
				}
			}
			if (mCancelFlag) {
				sendMsg(Constant.TASK_CANCELED, null, mTaskId);
			}
		} catch (IOException e) {
			if (mCancelFlag) {
				sendMsg(Constant.TASK_CANCELED, null, mTaskId);
			} else {
				sendMsg(Constant.NETWORK_EXCEPTION, null, mTaskId);
			}
			e.printStackTrace();
		} finally {
			try {
			    if(outToClose != null){
			        outToClose.close();
			    }
				ins.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The file is returned even after a cancel or error, and may then be partial.
		return file;
	}
	
	

	@Override
	public int compareTo(ThreadPool.Job another) {
		int result = 1;
		// Any policy but LIFO, FIFO included, puts the earlier commit time first (-1). LIFO
		// reverses this so the newest task runs first. Equal times compare as 0.
		switch (ThreadPool.PRIO_POLICY) {
		default:
			result = (mCommitTime <= ((OnlineTask) another).mCommitTime) ? (mCommitTime < ((OnlineTask) another).mCommitTime) ? -1 : 0
					: 1;
			break;
		case Constant.LIFO:
			result = mCommitTime < ((OnlineTask) another).mCommitTime ? 1 : (mCommitTime > ((OnlineTask) another).mCommitTime ? -1 : 0);
			break;
		}
		return result;
	}
	
	@Override
	public void cancelTask(){
		Log.i(TAG, "cancelTask");
		mCancelFlag = true;
	}
	
	/**
	 * Synchronized so that the worker and a cancelling thread cannot both pass the mTaskOver
	 * check.
	 */
	protected synchronized void sendMsg(int what, Object data, int taskId) {
	    if(mTaskOver){
	        return;
	    }
		Message msg = mHandler.obtainMessage();
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put(Constant.DATA, data);
		dataMap.put(Constant.TASK_ID, taskId);
		msg.what = what;
		msg.obj = dataMap;
		msg.sendToTarget();
		// Progress updates never close the task, so any number of them may come before the one
		// final message.
		if(what != Constant.PROGRESS_UPDATE){
		    mTaskOver = true;
		}
	}

}
