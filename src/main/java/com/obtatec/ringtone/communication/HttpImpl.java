/*
 * Wraps each request in an HttpTask, submits it to the shared ThreadPool and stores the returned
 * Future in the pool's task map so it can be cancelled later.
 */
package com.obtatec.ringtone.communication;

import android.os.Handler;

/**
 * 功 能：处理具体的网络请求，利用线程池处理请求
 */

class HttpImpl extends OnlineTransport {
	private static final String TAG = "Online_HttpImpl";

    protected int sendFormData(String url, String data, Handler handler, String httpMethod, String fileName, long fileSize) {
        // submit a Job to the ThreadPool
    	int tid = ThreadPool.getInstance().getTaskid();
        Future future = ThreadPool.getInstance().submit(new HttpTask(url, data, handler, httpMethod, tid, fileName, fileSize));
        // The id is taken before submit and stored just after, so the job may already be running
        // when the entry appears.
        ThreadPool.getInstance().getTaskList().put(tid, future);
        return tid;
    }

    protected String sendData(int priority, Handler handler) {
        // submit a Job to the ThreadPool
        Future future = ThreadPool.getInstance().submit(new HttpTask(priority, handler));
        // Test tasks are keyed by a fresh random UUID string rather than an int id.
        String uuid = super.getUuid();
        ThreadPool.getInstance().getTaskList().put(uuid, future);
        return uuid;
    }
}
