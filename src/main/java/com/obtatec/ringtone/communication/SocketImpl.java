/*
 * Socket transport that OnlineManager.requestData creates for a null URL; its methods have empty
 * bodies.
 */
package com.obtatec.ringtone.communication;

/**
 * 功 能： 建立Socket连接，处理socket请求
 */
class SocketImpl extends OnlineTransport {

	public SocketImpl() {
	}

	public void addTask(Object aTask) {
	}

	public void cancelTask(String taskId) {
	}
}
