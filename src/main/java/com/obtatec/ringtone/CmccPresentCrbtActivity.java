/*
 * Shows a screen for giving a ring to another number and previewing it first. initView reads the
 * caller's extras. When both a music id and an IMSI are present, it shows the recipient and song
 * and starts a worker thread that asks for the ring's details. The details reply fills in the
 * paying number, validity date, price and stream URL. The present button runs the gift request on
 * another thread. Both threads post their results to mHandler, which updates the screen and maps
 * result codes to toasts on the main thread. The play button toggles a preview through the shared
 * MediaPlayerManager, whose callbacks switch between the play icon, stop icon and spinner.
 */
package com.obtatec.ringtone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.cmcc.CmccCrbtResponse;
import com.obtatec.ringtone.cmcc.CrbtResponseCommon;
import com.obtatec.ringtone.cmcc.RequestService;
import com.obtatec.ringtone.media.MediaPlayerManager;
import com.obtatec.ringtone.media.MediaStatusListener;
import com.obtatec.ringtone.utils.NetworkUtils;
import com.obtatec.ringtone.utils.RingToneUtils;
import com.obtatec.ringtone.utils.YoujuStatisticsUtils;

import java.util.HashMap;
import java.util.Map;

public class CmccPresentCrbtActivity extends BaseActivity implements View.OnClickListener,MediaStatusListener {
    private static final String TAG = "PresentCrbtActivityTag";
    /**
     * Message codes for the gift reply and the ring-details reply, both handled by mHandler.
     */
    private final static int EVENT_PRESENT_REQUEST = 1;
    private final static int EVENT_GET_TONE_INFO = 2;
    private TextView mPeopleBePresented;
    private TextView mPresentSongName;
    private TextView mPresentSingerName;
    private TextView mPresentPayNumber;
    private TextView mPresentValidate;
    private TextView mPresentPrice;
    private ImageView mPlayStatus;
    private ProgressBar mRequestBuffer;
    private ProgressBar mPlayBuffer;
    private LinearLayout mPresentPressButton;
    /**
     * initView fills these from the intent. streamUrl stays empty until a successful details
     * reply, and the play button does nothing while it is empty.
     */
    private String imsi = "";
    private String musicId = "";
    private String number = "";
    private String streamUrl = "";
    private String mFrom = "";
    private RequestService mRequestService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(R.string.present_friend_title);
        setContentView(R.layout.cmcc_present_crbt_layout);
        mRequestService = RequestService.getInstance(getApplicationContext());
        initView();
        mPresentPressButton.setOnClickListener(this);
        mPlayStatus.setOnClickListener(this);
    }
    
    /**
     * Without a music id or an IMSI, the labels keep their layout text and no details request is
     * made.
     */
    private void initView(){
        mPresentPressButton = (LinearLayout) findViewById(R.id.present_button);
        mPeopleBePresented = (TextView) findViewById(R.id.people_be_presented);
        mPresentSongName = (TextView) findViewById(R.id.present_song_name);
        mPresentSingerName = (TextView) findViewById(R.id.present_singer_name);
        mPresentPayNumber = (TextView) findViewById(R.id.present_pay_number);
        mPresentValidate = (TextView) findViewById(R.id.present_validate);
        mPresentPrice = (TextView) findViewById(R.id.present_price);
        mPlayStatus = (ImageView) findViewById(R.id.play_state);
        mPlayBuffer = (ProgressBar) findViewById(R.id.play_buffer_progress);
        mRequestBuffer = (ProgressBar) findViewById(R.id.present_request_progress);
        Intent intent = getIntent();
        if(null != intent){
            imsi = intent.getStringExtra("imsi");
            musicId = intent.getStringExtra("musicId");
            number = intent.getStringExtra("number");
            mFrom = intent.getStringExtra("from");
            String name = intent.getStringExtra("name");
            String songName = intent.getStringExtra("songName");
            String singerName = intent.getStringExtra("singerName");
            if(!TextUtils.isEmpty(musicId) && !TextUtils.isEmpty(imsi)){  
                StringBuffer sb = new StringBuffer();
                // For example, name "Ann" and number "12345" give "Ann(12345)".
                String name_number_str = sb.append(name).append("(").append(number).append(")").toString();
                mPeopleBePresented.setText(name_number_str);
                mPresentSongName.setText(songName);
                mPresentSingerName.setText(singerName);
                getMusicInfoById();
            }
        }
    }
    
    /**
     * Uses the preview request to learn the stream URL, paying number, validity date and price.
     * The handler treats a null reply as a network failure.
     */
    private void getMusicInfoById() {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                CrbtResponseCommon res = mRequestService.prelistenCrbt(RingToneUtils.getCmccServerUrl(), imsi, musicId);
                Message msg = mHandler.obtainMessage();
                msg.what = EVENT_GET_TONE_INFO;
                msg.obj = res;
                msg.sendToTarget();
            }
        }).start();
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_PRESENT_REQUEST:
                    // The request spinner is hidden first, whatever the outcome.
                    mRequestBuffer.setVisibility(View.GONE);
                    CrbtResponseCommon presentRes = (CrbtResponseCommon) msg.obj;
                    if(null != presentRes){
                        String resultCode = presentRes.getResCode();
                        Log.i(TAG, "resCode="+resultCode);
                        Log.i(TAG, "ResMsg="+presentRes.getResMsg());
                        // RES_CODE_SUCCESS is inherited. Result codes "302001", "308001" and
                        // "300004" each have their own toast, and any other code gets a generic
                        // error toast.
                        if(RES_CODE_SUCCESS.equals(resultCode)){
                            Toast.makeText(CmccPresentCrbtActivity.this, R.string.present_success,Toast.LENGTH_SHORT).show();
                            
                        }else if("302001".equals(resultCode)){ 
                            Toast.makeText(CmccPresentCrbtActivity.this, R.string.present_error_already_exist,Toast.LENGTH_SHORT).show();
                            
                        }else if("308001".equals(resultCode)){
                            Toast.makeText(CmccPresentCrbtActivity.this, R.string.present_error_other_side_not_open,Toast.LENGTH_SHORT).show();
                            
                        }else if("300004".equals(resultCode)){
                            Toast.makeText(CmccPresentCrbtActivity.this, R.string.present_error_copyright,Toast.LENGTH_SHORT).show();
                            
                        }else{
                            Toast.makeText(CmccPresentCrbtActivity.this, R.string.present_error,Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(CmccPresentCrbtActivity.this, R.string.network_exception,Toast.LENGTH_SHORT).show(); 
                      }
                    break;
                    
                case EVENT_GET_TONE_INFO:
                    CmccCrbtResponse.CrbtPrelistenResponse res = (CmccCrbtResponse.CrbtPrelistenResponse) msg.obj;
                    if (res != null) {
                        Log.i(TAG, "response.getResCode()=" + res.getResCode());
                        // Only a success code fills the fields. The price is shown with the
                        // order_price string appended.
                        if (res.getResCode().equals(RES_CODE_SUCCESS)) {
                            streamUrl = res.getStreamUrl();
                            mPresentPayNumber.setText(res.getMobileNum());
                            mPresentValidate.setText(res.getInvalidDate());  
                            mPresentPrice.setText(res.getPrice()+getString(R.string.order_price));
                        } else {
                            Toast.makeText(CmccPresentCrbtActivity.this,
                                    R.string.present_get_ringtone_error, Toast.LENGTH_SHORT).show();
                        }                  
                    } else {
                        Toast.makeText(CmccPresentCrbtActivity.this, R.string.network_exception,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }       
        }
    };
    
    /**
     * Sends the gift for musicId from imsi to number and posts the reply, which may be null, as
     * EVENT_PRESENT_REQUEST.
     */
    private void newThread2Request(){
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                CrbtResponseCommon res = mRequestService.presentCrbt(RingToneUtils.getCmccServerUrl(), imsi, number, musicId);
                Message msg = mHandler.obtainMessage();
                msg.what = EVENT_PRESENT_REQUEST;
                msg.obj = res;
                msg.sendToTarget();
            }
        }).start();
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.present_button:                
                // Without a network, neither button starts a request or playback.
                if(!NetworkUtils.isNetworkAvailable(mContext)){
                    Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
                }else{
                    // The spinner stays visible until the gift reply is handled.
                    mRequestBuffer.setVisibility(View.VISIBLE);
                    newThread2Request();
                    // The statistics event is logged when the request starts, before its result is
                    // known.
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("songid", musicId);
                    // mFrom has the form "key:value". For example "source:10" adds source → 10. No
                    // value, or one with no colon or with more than one colon, adds nothing.
                    if (mFrom != null && mFrom.contains(":")) {
                        String [] split = mFrom.split(":");
                        if (split.length == 2) {
                            map.put(split[0], split[1]);
                        }
                    }
                    YoujuStatisticsUtils.onEvent(mContext, "GiveCrbt", null, map);
                }
                break;
            case R.id.play_state:
                if(!NetworkUtils.isNetworkAvailable(mContext)){
                    Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
                }else{
                    // Tapping toggles the preview: it stops the player if it is playing, otherwise
                    // it starts streamUrl.
                    if(!streamUrl.isEmpty()){
                    	MediaPlayerManager mediaMgr = MediaPlayerManager.getInstance(getApplicationContext());
                        if(mediaMgr.mediaPlayerStarted()){
                            mediaMgr.stopPlay(true);
                        }else{
                            if(!mediaMgr.isInitialised()){
                            	mediaMgr.initialise();
                            }
                            mediaMgr.startPlay(streamUrl);
                            // This registration lets the callbacks below swap the spinner for the
                            // stop icon once playback starts.
                            mediaMgr.registerMediaStatusListener(this);
                            // The spinner replaces the icon until onMediaStart.
                            mPlayStatus.setVisibility(View.GONE);
                            mPlayBuffer.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
        }
        
    }

    @Override
    public void onMediaPreparing() {
        
    }

    /**
     * While playing, the icon shows the stop image, so the next tap stops playback.
     */
    @Override
    public void onMediaStart() {
        mPlayBuffer.setVisibility(View.GONE);
        mPlayStatus.setVisibility(View.VISIBLE);
        mPlayStatus.setImageResource(R.drawable.music_status_stop);
    }

    /**
     * After a stop, the play image comes back and the spinner hides.
     */
    @Override
    public void onMediaStop() {
        mPlayStatus.setVisibility(View.VISIBLE);
        mPlayBuffer.setVisibility(View.GONE);
        mPlayStatus.setImageResource(R.drawable.music_status_play);
    }

    @Override
    public void onMediaPause() {
        
    }

    @Override
    public void onMediaCompletion() {
        mPlayStatus.setVisibility(View.VISIBLE);
        mPlayBuffer.setVisibility(View.GONE);
        mPlayStatus.setImageResource(R.drawable.music_status_play);
    }

    @Override
    public void onMediaInterrupted() {
        
    }

    @Override
    public void onMediaProgress(int msec) {
        
    }

    /**
     * During buffering the icon is hidden behind the spinner, and onBufferingEnd restores it.
     */
    @Override
    public void onBufferingStart() {
        mPlayStatus.setVisibility(View.GONE);
        mPlayBuffer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBufferingEnd() {
        mPlayStatus.setVisibility(View.VISIBLE);
        mPlayBuffer.setVisibility(View.GONE);
    }
}
