/*
 * Orders a CMCC ringback tone one minute after the service starts, using the imsi and mMusicId
 * extras of that start. The delayed runnable is posted to mHandler, then the network order runs on
 * a new thread so it stays off the main thread. Its response comes back to mHandler as message
 * 100, which shows a toast for success, already ordered, failure or no response, then stops the
 * service.
 */
package com.obtatec.ringtone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.obtatec.ringtone.cmcc.CrbtResponseCommon;
import com.obtatec.ringtone.cmcc.RequestService;
import com.obtatec.ringtone.utils.RingToneUtils;

public class CmccCrbtOrderService extends Service {
    /**
     * Delay in milliseconds before the order is sent.
     */
    private final static int ONE_MINUTE = 60000;
    private Context mContext;
    private String imsi;
    private String mMusicId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reached through the platform's default onStartCommand, once for each startService call.
     */
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        mContext = getApplicationContext();
        imsi = intent.getStringExtra("imsi");
        mMusicId = intent.getStringExtra("mMusicId");
        // The minute passes on mHandler's looper, then the request runs on its own thread and its
        // result is posted to mHandler. The task keeps this start's values, so a later start
        // within the minute orders its own tone and leaves this one's alone.
        final String orderImsi = imsi;
        final String orderMusicId = mMusicId;
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                RequestService requestService = RequestService.getInstance(CmccCrbtOrderService.this);
                CrbtResponseCommon response = requestService.orderCrbt(RingToneUtils.getCmccServerUrl(),
                        orderImsi, orderMusicId);
                Message msg = mHandler.obtainMessage(100);
                msg.obj = response;
                msg.sendToTarget();
            }
        };
        // 延迟一分钟后再订购
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(task).start();
            }
        }, ONE_MINUTE);
    }

    /**
     * Created with the service on the main thread, so toasts and stopSelf run there.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    CrbtResponseCommon response = (CrbtResponseCommon) msg.obj;
                    // A null response from orderCrbt is reported as a network failure.
                    if (response == null) {
                        Toast.makeText(mContext, R.string.toast_order_network_exception,
                                Toast.LENGTH_SHORT).show();
                        CmccCrbtOrderService.this.stopSelf();
                        return;
                    }
                    if ("000000".equals(response.getResCode())) {
                        // success
                        Toast.makeText(mContext, R.string.crbt_order_ringtone_success,
                                Toast.LENGTH_SHORT).show();
                    } else if ("302011".equals(response.getResCode())) {
                        // 已经定制回铃
                        Toast.makeText(mContext, R.string.crbt_already_custom, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(mContext, R.string.toast_order_failed, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                default:
                    break;
            }
            // Every handled message ends with stopSelf, so the service stops after each result.
            CmccCrbtOrderService.this.stopSelf();
        }
    };
}
