/*
 * Verifies a phone number with a six-digit code, then opens the tone order screen and passes on
 * the extras this screen was started with. Tapping the get-password button starts a background
 * request for a code and a 60-second countdown on the button. If the request succeeds, an SMS
 * receiver is registered that copies the code into the password field. Tapping the login panel
 * checks both fields and runs the login request on another thread. Both threads and the countdown
 * report back through mHandler, so all view changes happen on the main thread, and isCountDown is
 * shared with the number watcher so the button stays disabled during the countdown.
 */
package com.obtatec.ringtone;

import amigoui.widget.AmigoButton;
import amigoui.widget.AmigoEditText;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cmsc.cmmusic.init.InitCmmInterface;
import com.cmsc.cmmusic.init.Result;

public class CmccLoginActivity extends BaseActivity {
    private AmigoEditText mPhoneNumber;
    private AmigoEditText mLoginPassword;
    private AmigoButton mGetPasswordButton;
    private LinearLayout mLoginLayout;
    private ProgressBar mBuffer;
    /**
     * True from a code request until the countdown reaches zero; the number watcher reads it so
     * that typing a valid number cannot re-enable the button in the middle of a countdown.
     */
    private boolean isCountDown;
    /**
     * Seconds shown on the button: the handler displays 59 down to 1, one per tick, and resets the
     * value to 59 when it reaches 0, so the button stays locked for 60 seconds in all.
     */
    private int countDown = 59;
    private static final int EVENT_GET_PASSWORD_COUNTDOWN = 200;
    private static final int EVENT_GET_PASSWORD_RESULT = 201;
    private static final int EVENT_LOGIN_RESULT = 202;
    private static final int EVENT_TIMERTASK_CYCLE_TIME = 1000;
    private static final String SMALL_BRACKETS_LEFT = "(";
    private static final String SMALL_BRACKETS_RIGHT = ")";
    /**
     * Exactly six digits, the same length that the SMS receiver copies into the password field.
     */
    private static final String LAWFUL_PASSWORD_REGEX = "^[0-9]{6}$";
    /**
     * Eleven characters beginning with 1; the get-password button state and the login check both
     * use it.
     */
    private static final String LAWFUL_PHONE_NUMBER_REGEX = "^[1][3,5,8]{1}[0-9]{9}$";
    private static final String UNICOM_NUMBER_PRE = "+86";
    private String imsi;
    private String serverUrl;
    private String musicId;
    private String songName;
    private String singerName;
    private String mLoginNumber;
    private String mPassword;
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private String from;
    private boolean mReceiverRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(R.string.unicom_number_verification);
        setContentView(R.layout.cmcc_login_activity);
        parseIntent();
        initView();
    }

    /**
     * Any extra may be absent and leave its field null; none is read here except to be carried
     * unchanged into startCrbtOrderActivity.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        imsi = intent.getStringExtra("imsi");
        serverUrl = intent.getStringExtra("serverUrl");
        musicId = intent.getStringExtra("musicId");
        songName = intent.getStringExtra("songName");
        singerName = intent.getStringExtra("singerName");
        from = intent.getStringExtra("from");
    }

    private void initView() {
        mPhoneNumber = (AmigoEditText) findViewById(R.id.login_number);
        mLoginPassword = (AmigoEditText) findViewById(R.id.login_password);

        mGetPasswordButton = (AmigoButton) findViewById(R.id.get_passwrod);
        mLoginLayout = (LinearLayout) findViewById(R.id.crbt_login_panel);
        mBuffer = (ProgressBar) findViewById(R.id.crbt_request_progress);
        // The whole panel acts as the login button, and it is disabled while a login request runs.
        mLoginLayout.setOnClickListener(mLoginClickListener);
        mGetPasswordButton.setOnClickListener(mGetPasswordButtonClickListener);
        mPhoneNumber.addTextChangedListener(mOrderNumberTextChangedListener);
        // Starts disabled; the number watcher enables it once the typed number matches
        // LAWFUL_PHONE_NUMBER_REGEX.
        mGetPasswordButton.setEnabled(false);
    }

    private View.OnClickListener mGetPasswordButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stored in a field because the worker thread below reads it after onClick has
            // returned.
            mLoginNumber = getOrderPhoneNumber();
            mGetPasswordButton.setEnabled(false);
            isCountDown = true;
            // The first tick arrives after one second, so the label keeps its plain text for that
            // first second.
            mHandler.sendEmptyMessageDelayed(EVENT_GET_PASSWORD_COUNTDOWN,
                    EVENT_TIMERTASK_CYCLE_TIME);
            new Thread() {
                @Override
                public void run() {
                    // Stays empty if the request throws, and the handler treats that as a failure
                    // because it is not "000000".
                    String resCode = "";
                    try {
                        Result result = InitCmmInterface.getValidateCode(mContext,
                                mLoginNumber);
                        resCode = result.getResCode();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Message msg = mHandler.obtainMessage(EVENT_GET_PASSWORD_RESULT);
                    msg.obj = resCode;
                    msg.sendToTarget();
                }
            }.start();
        }
    };

    /**
     * Called when the countdown ends; the button is re-enabled only if the current number is still
     * valid.
     */
    private void resetGetPasswordButtonState() {
        countDown = 59;
        mGetPasswordButton.setText(R.string.unicom_get_password);
        mGetPasswordButton.setEnabled(getOrderPhoneNumber().matches(
                LAWFUL_PHONE_NUMBER_REGEX));
    }

    // Fills in the verification code from the incoming SMS sent by the service number.
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SMS_RECEIVED.equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Each "pdus" entry holds the raw bytes of one message part; only parts from
                    // one fixed sender number are read.
                    Object[] messages = (Object[]) bundle.get("pdus");
                    SmsMessage[] smsMessage = new SmsMessage[messages.length];
                    for (int n = 0; n < messages.length; n++) {
                        smsMessage[n] = SmsMessage.createFromPdu((byte[]) messages[n]);
                        String sender = smsMessage[n].getOriginatingAddress();
                        if ("10658803".equals(sender)) {
                            String content = smsMessage[n].getMessageBody();
                            if (null != content) {
                                // The body must split into exactly two parts on ':'. The first six
                                // characters after the colon go into the password field, so
                                // "code:123456" fills in "123456"; fewer than six fill in nothing.
                                String[] split = content.split(":");
                                if (split.length == 2 && split[1].length() >= 6) {
                                    String code = split[1].substring(0, 6);
                                    mLoginPassword.setText(code);
                                }
                            }

                        }
                    }
                }
            }
        }
    };

    /**
     * Created during the activity's construction on the main thread, so both worker threads and
     * the countdown update views only through these messages.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == EVENT_GET_PASSWORD_COUNTDOWN) {
                // Reached after 59 shown ticks; isCountDown is cleared before the reset so the
                // watcher may enable the button again.
                if (countDown == 0) {
                    isCountDown = false;
                    resetGetPasswordButtonState();
                } else {
                    mGetPasswordButton.setText(getString(R.string.unicom_get_password)
                            + SMALL_BRACKETS_LEFT + countDown + SMALL_BRACKETS_RIGHT);
                    countDown--;
                    mHandler.sendEmptyMessageDelayed(EVENT_GET_PASSWORD_COUNTDOWN,
                            EVENT_TIMERTASK_CYCLE_TIME);
                }
            } else if (msg.what == EVENT_GET_PASSWORD_RESULT) {
                String code = (String) msg.obj;
                // Only "000000" counts as success; the SMS receiver is registered only after a
                // code was sent, and it stays registered until onDestroy.
                if ("000000".equals(code)) {
                    Toast.makeText(mContext, R.string.unicom_get_password_success,
                            Toast.LENGTH_SHORT).show();
                    registerReceiver(mReceiver, new IntentFilter(SMS_RECEIVED));
                    mReceiverRegistered = true;
                } else {
                    Toast.makeText(mContext,
                            R.string.unicom_get_password_network_exception,
                            Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == EVENT_LOGIN_RESULT) {
                // The panel is re-enabled and the progress bar hidden whatever the result, so a
                // failed login can be retried.
                mLoginLayout.setEnabled(true);
                mBuffer.setVisibility(View.GONE);
                String resultCode = (String) msg.obj;
                if ("000000".equals(resultCode)) {
                    startCrbtOrderActivity();
                } else {
                    Toast.makeText(mContext, R.string.unicom_login_fail, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    };

    /**
     * Trimmed so that spaces around the number do not fail the regex checks.
     */
    private String getOrderPhoneNumber() {
        return mPhoneNumber.getText().toString().trim();
    }

    private String getPassword() {
        return mLoginPassword.getText().toString().trim();
    }

    private View.OnClickListener mLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mLoginNumber = getOrderPhoneNumber();
            mPassword = getPassword();

            // The number is checked before the password, so one click shows at most one toast.
            if (!mLoginNumber.matches(LAWFUL_PHONE_NUMBER_REGEX)) {
                Toast.makeText(mContext, R.string.unicom_login_number_illegel,
                        Toast.LENGTH_SHORT).show();
            } else if (!mPassword.matches(LAWFUL_PASSWORD_REGEX)) {
                Toast.makeText(mContext, R.string.unicom_login_password_illegel,
                        Toast.LENGTH_SHORT).show();
            } else {
                // Disabled until EVENT_LOGIN_RESULT arrives, so a second click cannot start a
                // parallel login request.
                mLoginLayout.setEnabled(false);
                mBuffer.setVisibility(View.VISIBLE);
                new Thread() {
                    @Override
                    public void run() {
                        // Stays empty if smsLoginAuth throws, so the handler shows the login
                        // failure toast.
                        String rescode = "";
                        try {
                            Result result = InitCmmInterface.smsLoginAuth(mContext,
                                    mLoginNumber, mPassword);
                            rescode = result.getResCode();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Message msg = mHandler.obtainMessage(EVENT_LOGIN_RESULT);
                        msg.obj = rescode;
                        msg.sendToTarget();
                    }
                }.start();
            }
        }
    };

    private TextWatcher mOrderNumberTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A valid number enables the button unless a countdown is running; any other text
            // disables it.
            if (s.toString().trim().matches(LAWFUL_PHONE_NUMBER_REGEX)) {
                mGetPasswordButton.setEnabled(!isCountDown);
            } else {
                mGetPasswordButton.setEnabled(false);
            }
        }
    };

    /**
     * Forwards the extras read in parseIntent; this screen is not finished, so going back returns
     * to it.
     */
    private void startCrbtOrderActivity() {
        Intent intent = new Intent();
        intent.putExtra("imsi", imsi);
        intent.putExtra("serverUrl", serverUrl);
        intent.putExtra("musicId", musicId);
        intent.putExtra("songName", songName);
        intent.putExtra("singerName", singerName);
        intent.putExtra("from", from);
        intent.setClass(CmccLoginActivity.this, CmccCrbtOrderActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is only registered once a verification code was requested.
        if (mReceiverRegistered) {
            // The flag keeps unregisterReceiver from being called for a receiver that was never
            // registered, which would throw IllegalArgumentException.
            unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
    }
}
