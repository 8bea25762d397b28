/*
 * Base for HttpImpl and SocketImpl that supplies a random UUID string as a task key; its task
 * hooks have empty bodies.
 */
package com.obtatec.ringtone.communication;

import android.os.Handler;

import java.util.UUID;

/**
 * 功 能：OnlineTransport基类，可创建连接获取HttpTask/SocketTask异步执行
 */
class OnlineTransport {
	private static final String TAG = "Online_Transfer";

	protected ITransferListener mListener;
	protected Handler mReceiveHandler;
	
	protected String getUuid(){
	    return UUID.randomUUID().toString();
	}
	
	protected void addTask(Future future){
		
	}
	protected void cancelRunningTask(String uuid){
		
	}
	protected void setTaskPrio(int priority, String uuid){
		
	}
}
