/*
 * Shows a prompt asking the user to open a ringback service before sending a gift, opens that
 * service, then moves on to the gift screen. onCreate reads the gift details from the intent and
 * starts a thread that asks the local server for a VIP status. The answer arrives on mHandler as
 * EVENT_OPEN_VIP, which sets isOpenVip and fills in the price prompt with part of it in red.
 * Tapping the button starts one of two worker threads, chosen by isOpenVip, and each posts its
 * response back to mHandler. On success, goToPresent passes the same extras on and finishes this
 * screen.
 */
package com.obtatec.ringtone;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.cmcc.CrbtResponseCommon;
import com.obtatec.ringtone.cmcc.RequestService;
import com.obtatec.ringtone.cmcc.ResponseInfo;
import com.obtatec.ringtone.utils.RingToneUtils;

public class CmccPresentOpenCrbtActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PresentOpenCrbtActivity";
    private String imsi;
    private String musicId;//歌曲id
    private String name;
    private String number;//被赠送号码
    private String songName;
    private String singerName;
    private String mFrom;
    /**
     * Result code the VIP-open response must equal to count as success; the CRBT-open path checks
     * requestSuccess() instead.
     */
    private static final String MESSAGE_RESCODE_SUCCESS = "000000";

    private TextView mPresentOpenCrbtPrompt;//提示信息
    private LinearLayout mPresentOpenButton;//按钮
    private ProgressBar mPresentOpenBuffer;

    private RequestService mRequestService;
    /**
     * Set only when an EVENT_OPEN_VIP message is handled. It stays false until the status check
     * answers, so an early tap opens the plain CRBT service.
     */
    private boolean isOpenVip = false;
    /**
     * Message codes for mHandler; each is posted by exactly one of the three worker threads below.
     */
    private static final int EVENT_OPEN_CRBT_END = 3;
    private static final int EVENT_OPEN_VIP_END = 2;
    private static final int EVENT_OPEN_VIP = 1;
    /**
     * Read from the "price" extra, 0 when absent; shown in the prompt only when the local server
     * does not report VIP status 1.
     */
    private int price;

    /**
     * Created on the activity's thread, so worker threads hand their results here and all view
     * changes happen in handleMessage.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case EVENT_OPEN_CRBT_END:

                    CrbtResponseCommon openCrbtResponse =  (CrbtResponseCommon) msg.obj;
                    // The progress bar is hidden whatever the outcome; a null response is reported
                    // as a network problem.
                    mPresentOpenBuffer.setVisibility(View.GONE);
                    if(openCrbtResponse == null) {
                        Toast.makeText(CmccPresentOpenCrbtActivity.this, R.string.unicom_open_network_exception, Toast.LENGTH_SHORT).show();
                    } else {
                        // Besides requestSuccess(), the result code "000001" also leads on to the
                        // gift screen.
                        if(openCrbtResponse.requestSuccess() || openCrbtResponse.getResCode().equals("000001")) {
                            goToPresent();
                        } else {
                            Toast.makeText(CmccPresentOpenCrbtActivity.this, R.string.toast_open_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case EVENT_OPEN_VIP_END:
                    ResponseInfo openVipResponse =  (ResponseInfo) msg.obj;
                    mPresentOpenBuffer.setVisibility(View.GONE);
                    if(openVipResponse == null) {
                        Toast.makeText(CmccPresentOpenCrbtActivity.this, R.string.unicom_open_network_exception, Toast.LENGTH_SHORT).show();
                    } else {
                        // Constant first, so a null result code falls through to the failure
                        // toast.
                        if(MESSAGE_RESCODE_SUCCESS.equals(openVipResponse.getResCode())) {
                            goToPresent();
                        } else {
                            Toast.makeText(CmccPresentOpenCrbtActivity.this, R.string.toast_open_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case EVENT_OPEN_VIP:
                    String fee = "";
                    // The status thread always sends an Integer of 0 or 1.
                    if(((Integer) msg.obj).intValue() == 1) {
                        isOpenVip=true;
                        // VIP mode shows a fixed fee of 6 followed by the order_price string.
                        // Otherwise the fee comes from price, e.g. price 3 gives "3" plus that
                        // string.
                        fee = new StringBuffer("6").append(getString(R.string.order_price)).toString();
                    } else {
                        isOpenVip=false;
                        Log.i(TAG,"price ="+price);
                        fee = new StringBuffer(""+price).append(getString(R.string.order_price)).toString();
                    }
                    // The fee text replaces every literal "%d" in the template, so no format
                    // arguments are involved.
                    String prompt = getString(R.string.present_open_crbt_prompt2).replace("%d", fee);

                    SpannableStringBuilder builder = new SpannableStringBuilder(prompt);
                    // The red span starts five characters before the end and is two characters
                    // long, the length of "10". For a 20-character prompt, start is 15 and end is
                    // 17, colouring characters 15 and 16.
                    int start = prompt.length() -5;
                    int end = start + "10".length();
                    builder.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    mPresentOpenCrbtPrompt.setText(builder);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(R.string.present_open_crbt_title);
        setContentView(R.layout.cmcc_present_open_crbt_activity);
        // All view lookups, the click listener and the status check sit inside this check. Without
        // an intent, none of them are set up.
        Intent intent = getIntent();
        if(intent != null) {
            imsi = intent.getStringExtra("imsi");
            musicId = intent.getStringExtra("musicId");
            name = intent.getStringExtra("name");
            number = intent.getStringExtra("number");
            songName = intent.getStringExtra("songName");
            singerName = intent.getStringExtra("singerName");
            mFrom = intent.getStringExtra("from");
            price = intent.getIntExtra("price", 0);
            Log.i(TAG,"intent price "+price);
            mPresentOpenCrbtPrompt = (TextView) findViewById(R.id.present_open_crbt_prompt);

            mPresentOpenBuffer = (ProgressBar) findViewById(R.id.present_request_progress);
            mPresentOpenButton = (LinearLayout) findViewById(R.id.present_button);
            mPresentOpenButton.setOnClickListener(this);
            // Shared service instance; all three worker threads call it with imsi.
            mRequestService = RequestService.getInstance(this.getApplicationContext());
            // Started last, after the views that the EVENT_OPEN_VIP handler writes to have been
            // found.
            newThread2CheckLocalVipStatus();
        }
    }

    /**
     * Passes the gift extras, without price, to CmccPresentCrbtActivity. It then finishes this
     * screen, so Back skips the open prompt.
     */
    private void goToPresent() {
        Intent intent = new Intent(CmccPresentOpenCrbtActivity.this, CmccPresentCrbtActivity.class);
        intent.putExtra("imsi", imsi);
        intent.putExtra("musicId", musicId);
        intent.putExtra("name", name);
        intent.putExtra("number", number);
        intent.putExtra("songName", songName);
        intent.putExtra("singerName", singerName);
        intent.putExtra("from", mFrom);
        startActivity(intent);
        CmccPresentOpenCrbtActivity.this.finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.present_button:
                // Shown before the request starts; both END messages hide it again.
                mPresentOpenBuffer.setVisibility(View.VISIBLE);
                if (isOpenVip) {
                    newThread2OpenVip();
                } else  {
                    newThread2OpenCrbt();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Opens the CRBT service for imsi off the main thread and posts the response, which may be
     * null, as EVENT_OPEN_CRBT_END.
     */
    private void newThread2OpenCrbt() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                CrbtResponseCommon openCrbtResponse = mRequestService
                        .openCrbt(RingToneUtils.getCmccServerUrl(), imsi);

                Message message = mHandler.obtainMessage();
                message.what = EVENT_OPEN_CRBT_END;
                message.obj = openCrbtResponse;
                message.sendToTarget();
            }

        }).start();
    }

    /**
     * Same pattern for the VIP service with the fixed argument "3"; the response comes back as
     * EVENT_OPEN_VIP_END.
     */
    private void newThread2OpenVip() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                ResponseInfo openVipResponse = mRequestService
                        .openVip(RingToneUtils.getCmccServerUrl(), imsi, "3");

                Message message = mHandler.obtainMessage();
                message.what =  EVENT_OPEN_VIP_END;
                message.obj = openVipResponse;
                message.sendToTarget();
            }

        }).start();
    }

    /**
     * Queries the local server, not the CMCC one, and reduces the status to 1 or 0. Only exactly 1
     * selects VIP mode, e.g. 2 or -1 both become 0.
     */
    private void newThread2CheckLocalVipStatus() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                int openVipStatus = mRequestService
                        .getLocalServerStatusOfVip(RingToneUtils.getGionServerUrl());

                Message message = mHandler.obtainMessage();
                message.what = EVENT_OPEN_VIP;
                if (openVipStatus == 1) {
                    message.obj = Integer.valueOf(1);
                } else {
                    message.obj = Integer.valueOf(0);
                }
                    
                Log.i(TAG,"localServerStatusOfVip="+openVipStatus);
                message.sendToTarget();
            }
        }).start();
    }

}
