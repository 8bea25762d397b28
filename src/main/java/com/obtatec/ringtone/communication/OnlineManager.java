/*
 * Front end for HTTP requests. It hands them to HttpImpl, owns the Handler that every task posts
 * to, and turns those messages into ITransferListener callbacks. requestData returns an int task
 * id, which cancelTask uses to find the task's Future in the shared ThreadPool task map. The
 * listener must be set before any message arrives, since the handler calls it without a null
 * check.
 */
package com.obtatec.ringtone.communication;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

/**
 * 功能：连接服务器时的网络相关管理的管理类
 */
public class OnlineManager {
	private static final String TAG = "Online_Manager";
	ThreadPool mPool;
	OnlineTransport mTransfer;
	ITransferListener mListener;
	HttpImpl mHttp;
	SocketImpl mSocket;
	public Handler mRecHandler;
	public int prioPolicy;//优先级调度策略

	/**
	 * 构造方法，设置优先级调度策略
	 */
	public OnlineManager(int priority) {

        // Passing LIFO makes newer tasks run first; any other value keeps oldest-first order, as
        // OnlineTask.compareTo shows.
        ThreadPool.PRIO_POLICY = priority;
        // A Handler built with no arguments binds to the looper of the constructing thread, so
        // every listener callback runs on that thread.
        mRecHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
       
                @SuppressWarnings("unchecked")
                HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;

                // Each message from OnlineTask.sendMsg carries a map holding the task id and an
                // optional data value.
                int taskId = (Integer)dataMap.get(Constant.TASK_ID);
                Log.i(TAG, "threadPool taskQueue size is : " + ThreadPool.getInstance().mTaskQueue.size());
                switch (msg.what) {
                case Constant.RECEIVE: {
                    // RECEIVE carries a File when the request named an output file, and a byte
                    // array otherwise.
                    if (dataMap.get(Constant.DATA) instanceof File) {
                        Log.i(TAG, "receive File");
                        mListener.onReceive(taskId, (File) dataMap.get(Constant.DATA));
                    } else {
                        byte[] data = (byte[]) dataMap.get(Constant.DATA);
                        mListener.onReceive(taskId, data);
                    }
                    break;
                }
                case Constant.TASK_CANCELED: {
                    mListener.onTaskCanceled(taskId);
                    break;
                }
                case Constant.PROGRESS_UPDATE: {
                    mListener.onProgressUpdate(taskId, (Integer) (dataMap.get(Constant.DATA)));
                    break;
                }
                // Any other code, such as URL_ERROR, NETWORK_EXCEPTION or CMCC_EXCEPTION, is
                // handed on as the error.
                default:
                    mListener.onTaskFailed(taskId, msg.what);
                }
            }
        };
    }

	/**
	 * 用于向后台请求http/socket连接
	 * @param url
	 * @param data
	 * @param httpMethod
	 * @param fileName
	 * @param fileSize
	 * @return
	 */
	public int requestData(String url, String data, String httpMethod, String fileName, long fileSize) {
		// A null URL returns 0 without submitting anything.
		int tid = 0;
		if (url != null) {
			// Created on first use, then reused for later requests.
			if (mHttp == null) {
				mHttp = new HttpImpl();
			}
			tid = mHttp.sendFormData(url, data, mRecHandler, httpMethod, fileName, fileSize);
		} else {
			mSocket = new SocketImpl();
		}
		return tid;
	}
	public String sendTestData(String data, int priority) {
        if (mHttp == null) {
            mHttp = new HttpImpl();
        }
        return mHttp.sendData(priority, mRecHandler);
    }

	public void setPriority(int priority, String taskId) {
	}

	/**
	 * 用于取消某一个任务的执行
	 * @param taskId
	 */
	public void cancelTask(int taskId) {
		Log.i(TAG, "mCancelFlag : " + taskId);
		// An unknown id does nothing; the entry is removed after cancel, so a second call for the
		// same id is a no-op.
		if(ThreadPool.getInstance().getTaskList().containsKey(taskId)){
			Future future = (Future)(ThreadPool.getInstance().getTaskList().get(taskId));
			future.cancel();
			ThreadPool.getInstance().getTaskList().remove(taskId);
		}

	}

	/**
	 * 设置用于接收后台返回数据（包括进度信息等）的监听器
	 * @param listener
	 */
	public void setTransferListener(ITransferListener listener) {
		mListener = listener;
	}

}
