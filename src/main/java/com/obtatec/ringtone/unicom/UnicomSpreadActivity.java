/*
 * Shows a list of Unicom rings, binding one UnicomRingtoneAdapter in onCreate that the handler's
 * onGetSpreadListComplete appends results to. Previews, membership checks and open requests follow
 * the same flow as the search screen. Preview lookups are queued, only the reply that empties the
 * queue is played, and check results lead to the order screen, the login screen or the open
 * prompt. Here the adapter is created once, and preview playback has no pause check.
 */
package com.obtatec.ringtone.unicom;

import amigoui.app.AmigoAlertDialog;
import amigoui.app.AmigoProgressDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.obtatec.ringtone.R;
import com.obtatec.ringtone.SpreadBaseActivity;
import com.obtatec.ringtone.cmcc.AsyncHandler;
import com.obtatec.ringtone.cmcc.ResponseInfo;
import com.obtatec.ringtone.cmcc.RingJSONResponse;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.utils.SharedPreferenceUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UnicomSpreadActivity extends SpreadBaseActivity {
    
    private static final String TAG = "UnicomSpreadActivity";
    
    /**
     * Assigned once in initAdapter; every callback and dialog below reads the current ring, the
     * auto number and the auto-login dialog from it.
     */
    private UnicomRingtoneAdapter mAdapter;
    private AmigoProgressDialog mOpeningUnicomDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is installed before initAdapter binds and initialises the adapter.
        mAsyncHandler = new UnicomSpreadAsyncHandler(mContext);
        initAdapter();
    }
    
    class UnicomSpreadAsyncHandler extends AsyncHandler {
        /**
         * Counts preview lookups in flight, one entry per request; only the reply that brings the
         * count to zero is played.
         */
        private ArrayList<UnicomRingtoneAdapter> mPrelistenQueue = new ArrayList<UnicomRingtoneAdapter>();

        public UnicomSpreadAsyncHandler(Context context) {
            super(context);
        }
        
        @Override
        protected void onGetSpreadListComplete(int token,
                UnicomRingJSONResponse response) {
            // A null response is still appended, as null, so the adapter receives every list
            // reply.
            if(response == null){
                mAdapter.append(null);
            }else{
                mAdapter.append(response.mRingList);
            }
        }

        @Override
        protected void onCheckUnicomComplete(int token, ResponseInfo response) {
            // Closes the auto-login dialog before routing the check result.
            if (mAdapter.mAutoLoginDialog.isShowing()) {
                mAdapter.mAutoLoginDialog.dismiss();
            }
            // Null or unknown codes show a network toast. "000000" with state 1 opens the order
            // screen. Any other state, or "301001", shows the open prompt.
            if (response == null) {
                showToast(R.string.unicom_check_network_exception);
            } else if ("000000"
                    .equals(response.getResCode())) {
                if (response.getState() == 1) {
                    startUnicomOrderActivity();
                } else {
                    showOpenUnicomVipDialog();
                }
            } else if ("301001".equals(response.getResCode())) {
                showOpenUnicomVipDialog();
            } else {
                showToast(R.string.unicom_check_network_exception);
            }
        }
        
        @Override
        protected void onOpenUnicomNoVerifycodeComplete(int token,
                ResponseInfo response) {
            // Dismisses the progress dialog created by the prompt's positive button.
            mOpeningUnicomDialog.dismiss();
            if (response == null) {
                showToast(R.string.unicom_open_network_exception);
            } else if ("000000".equals(response.getResCode())
                    || "000001".equals(response.getResCode())) {
                showToast(R.string.unicom_open_normal_success);
                startUnicomOrderActivity();
            } else {
                Toast.makeText(
                        mContext,
                        getString(R.string.toast_open_failed) + "open code:"
                                + response.getResCode(), Toast.LENGTH_SHORT)
                        .show();
            }
        }
        
        @Override
        public void queryRingtoneValidateAndPrice(int token, String uri,String toneid) {
            // The queue entry is added before the request is sent.
            mPrelistenQueue.add(mAdapter);
            super.queryRingtoneValidateAndPrice(token, uri, toneid);
        }
        
        @Override
        public void onQueryRingtoneValidateAndPriceComplete(int token, ResponseInfo response) {
            Log.i(TAG, "onQueryRingtoneValidateAndPriceComplete");
            MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(mContext);
            // With two pending lookups, the first reply takes the size from 2 to 1 and returns;
            // the second takes it to 0 and is stored and played.
            if (mPrelistenQueue.size() > 0) {
                mPrelistenQueue.remove(0);
                if (mPrelistenQueue.size() > 0) {
                    return;
                }
                mAdapter.mPrelistenResponse = response;
            }
            // A null reply resets the player, shows a toast and logs a CrbtPlayFail2 event with a
            // network error entry.
            if(response == null){
                cantPrelisten(mediaMgr);
                showToast(R.string.unicom_net_exception_or_ring_not_found);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("error", "network error");
                YoujuStatisticsUtils.onEvent(mContext, "CrbtPlayFail2", null, map);
            }else{
                if ("000000".equals(response.getResCode())) {
                    String url = response.getUrl();
                    // An empty URL is reported as a missing tone instead of being played.
                    if ("".equals(url)) {
                        Log.i(TAG, "url is null");
                        cantPrelisten(mediaMgr);
                        showToast(R.string.unicom_no_toneid);
                    } else {
                        // Initialises the shared media manager on the first play only.
                        if(!mediaMgr.isInitialised()){
                            mediaMgr.initialise();
                        }
                        mediaMgr.startPlay(url);
                    }
                } else {
                    // Any code other than "000000" is logged and reported as a missing tone.
                    Log.i(TAG, "rescode=" + response.getResCode());
                    cantPrelisten(mediaMgr);
                    showToast(R.string.unicom_no_toneid);
                }
            }   
        }
        
        /**
         * Sets media status to 0 and redraws the list for the affected row, then drops one queue
         * entry. The size check in popPrelistenQueue makes this harmless when the queue is empty.
         */
        private void cantPrelisten(MediaPlayerManager manager){
            manager.setMediaStatus(MediaPlayerManager.MEDIA_STATUS_IDLE);
            mAdapter.notifyDataSetChanged();
            popPrelistenQueue();
        }
        
        private void popPrelistenQueue(){
            if (mPrelistenQueue.size() > 0) {
                mPrelistenQueue.remove(0);
            }
        }
    }
    
    private void showToast(int stringId) {
        Toast.makeText(mContext, stringId, Toast.LENGTH_SHORT).show();
    }
    
    private void initAdapter() {
        // Binds the adapter to the inherited list before initialising it.
        mAdapter = new UnicomRingtoneAdapter(this, mListView, TAG_ID_UNICOM_SPREAD);
        mListView.bindContentAdapter(mAdapter);
        mAdapter.initialise();
    }
    
    /**
     * Shows the number from preferences in the message, but the open request sends
     * mAdapter.mAutoNumber. The neutral button goes to login, and the positive one starts the open
     * request.
     */
    private void showOpenUnicomVipDialog() {
        AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(this);
        String number = SharedPreferenceUtils.getAutoNumber(mContext);
        builder.setTitle(R.string.unicom_open_prompt_title);
        builder.setMessage(getString(R.string.unicom_open_prompt_message).replace("%s", number));
        builder.setNeutralButton(R.string.unicom_logout,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startUnicomLoginActivity();
                    }
                });
        builder.setPositiveButton(R.string.unicom_open_immediately,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Non-cancelable, so it remains until onOpenUnicomNoVerifycodeComplete
                        // dismisses it.
                        mOpeningUnicomDialog = new AmigoProgressDialog(
                                UnicomSpreadActivity.this);
                        mOpeningUnicomDialog.setCancelable(false);
                        mOpeningUnicomDialog.setCanceledOnTouchOutside(false);
                        mOpeningUnicomDialog
                                .setMessage(getString(R.string.unicom_openning));
                        mOpeningUnicomDialog.show();
                        mAsyncHandler.startUnicomOpenNoVerifyCode(TOKEN_UNICOM_OPEN_NO_VERIFYCODE,
                                mServerUrl, mAdapter.mAutoNumber);
                    }
                });
        AmigoAlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Sends go2OrderList as false with the current ring's id, song and singer.
     */
    private void startUnicomLoginActivity() {
        Intent intent = new Intent(this, UnicomLoginActivity.class);
        RingJSONResponse ringInfo = mAdapter.mCurrentRingInfo;
        intent.putExtra("go2OrderList", false);
        intent.putExtra("ringId", ringInfo.mRingId);
        intent.putExtra("songName", ringInfo.mRingName);
        intent.putExtra("singerName", ringInfo.mSingerName);
        startActivity(intent);
    }

    /**
     * Passes the current ring's details and the adapter's auto number to the order screen.
     */
    private void startUnicomOrderActivity() {
        Intent orderIntent = new Intent(this, UnicomOrderActivity.class);
        RingJSONResponse ringInfo = mAdapter.mCurrentRingInfo;
        String number = mAdapter.mAutoNumber;
        orderIntent.putExtra("ringId", ringInfo.mRingId);
        orderIntent.putExtra("songName", ringInfo.mRingName);
        orderIntent.putExtra("singerName", ringInfo.mSingerName);
        orderIntent.putExtra("number", number);
        startActivity(orderIntent);
    }
}
