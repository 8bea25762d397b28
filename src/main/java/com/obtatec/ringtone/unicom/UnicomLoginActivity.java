/*
 * Verifies a phone number with an SMS code and logs it in through the Unicom service, then routes
 * to the next screen. A valid number in the number field enables the get-password button, whose
 * request starts a one-second countdown run by mHandler, while mReceiver copies the code from the
 * incoming SMS into the password field. Tapping the login panel checks both fields and starts the
 * login. LoginAsyncHandler callbacks then chain further requests: a successful login either opens
 * the ordered list or runs a subscription check, and the check either opens the order screen or
 * offers to open the service. mAutoLoginDialog, the panel's enabled state and mLoginNumber are
 * shared across these callbacks.
 */
package com.obtatec.ringtone.unicom;

import amigoui.app.AmigoAlertDialog;
import amigoui.app.AmigoProgressDialog;
import amigoui.widget.AmigoButton;
import amigoui.widget.AmigoEditText;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.cmcc.AsyncHandler;
import com.obtatec.ringtone.cmcc.ResponseInfo;
import com.obtatec.ringtone.utils.SharedPreferenceUtils;

public class UnicomLoginActivity extends BaseActivity {
    private static final String TAG = "UnicomLoginActivityTag";
    /**
     * Results reported to the caller: 501 after a login that goes on to the check, and 300 when
     * the login leads to the ordered list.
     */
    private static final int RESULT_CODE = 501;
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private static final String UNICOM_CENTER = "1065515899";
    private static final String SMALL_BRACKETS_RIGHT = ")";
    private static final String UNICOM_NUMBER_PRE = "+86";
    private static final String SMALL_BRACKETS_LEFT = "(";
    /**
     * The password must be exactly six digits.
     */
    private static final String LAWFUL_PASSWORD_REGEX = "^[0-9]{6}$";
    /**
     * Eleven characters: a 1, then one character from the class [3,5,8], then nine digits, for
     * example "13912345678".
     */
    private static final String LAWFUL_PHONE_NUMBER_REGEX = "^[1][3,5,8]{1}[0-9]{9}$";
    /**
     * Message code for countdown ticks, which are sent every 1000 ms.
     */
    private static final int EVENT_GET_PASSWORD_COUNTDOWN = 200;
    private static final int EVENT_TIMERTASK_CYCLE_TIME = 1000;
    /**
     * Tokens passed with each AsyncHandler request, one for each kind of call.
     */
    private static final int TOKEN_CHECK_UNICOM_OPEN = 303;
    private static final int TOKEN_UNICOM_LOGIN = 302;
    private static final int TOKEN_GET_LOGIN_PASSWORD = 301;
    private static final int TOKEN_UNICOM_OPEN_NO_VERIFYCODE = 304;
    private static final int RESULT_CODE_SWITCH_NUMBER = 300;
    private LoginAsyncHandler mAsyncHandler;
    private AmigoEditText mPhoneNumber;
    private AmigoEditText mLoginPassword;
    private AmigoButton mGetPasswordButton;
    private CheckBox mAutoLoginCheckBox;
    /**
     * Seconds shown on the button during the countdown; resetGetPasswordButtonState sets it back
     * to 59.
     */
    private int countDown = 59;
    /**
     * True from the code request until the countdown ends or the request fails; while it is true,
     * the number watcher keeps the button disabled.
     */
    private boolean isCountDown = false;
    private AmigoProgressDialog mAutoLoginDialog;
    private AmigoProgressDialog mOpeningDialog;
    private boolean isGo2OrderList = false;
    private boolean isRelogin = false;
    private SharedPreferences mSharedPreferences;
    private LinearLayout mLoginLayout;
    private String mRingId;
    private String mSongName;
    private String mSingerName;
    /**
     * Captured at the login click; the later callbacks use this value, so edits to the field after
     * the click do not change the number they send.
     */
    private String mLoginNumber;
    private String mPassword;
    // Fills in the login password from the SMS sent by the Unicom service number
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only messages from UNICOM_CENTER are read. The body must split into exactly two
            // parts on ":" with at least six characters after the colon, and the first six of
            // them become the password.
            if ((SMS_RECEIVED).equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Object[] messages = (Object[]) bundle.get("pdus");
                    SmsMessage[] smsMessage = new SmsMessage[messages.length];
                    for (int n = 0; n < messages.length; n++) {
                        smsMessage[n] = SmsMessage.createFromPdu((byte[]) messages[n]);
                        String from = smsMessage[n].getOriginatingAddress();
                        if (UNICOM_CENTER.equals(from)) {
                            String content = smsMessage[n].getMessageBody();
                            if (content != null) {
                                String[] split = content.split(":");
                                if (split.length == 2 && split[1].length() >= 6) {
                                    // For example, a body "code:123456" splits into "code" and
                                    // "123456", giving the password "123456".
                                    String password = split[1].substring(0, 6);
                                    mLoginPassword.setText(password);
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    
	private ImageButton mBack;
	private ImageButton mEnable;
	private TextView mTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionBar.setTitle(R.string.unicom_number_verification);
        mAsyncHandler = new LoginAsyncHandler(mContext);
        setContentView(R.layout.unicom_login_activity);
        parseIntent();
        initLayout();
        mSharedPreferences = getSharedPreferences("auto_login", MODE_PRIVATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(SMS_RECEIVED);
        // Registered for the whole lifetime of the screen and unregistered in onDestroy, so a code
        // can arrive at any point while the screen exists.
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Built before any click can show it, since the login listener and the result callbacks
        // expect it to exist. Built once, so a reply that comes after the screen was left and
        // resumed still dismisses the dialog that is showing.
        if (mAutoLoginDialog == null) {
            mAutoLoginDialog = new AmigoProgressDialog(this);
            mAutoLoginDialog.setCancelable(false);
            mAutoLoginDialog.setCanceledOnTouchOutside(false);
            mAutoLoginDialog.setMessage(getString(R.string.unicom_auto_login));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    private void initLayout() {
        mPhoneNumber = (AmigoEditText) findViewById(R.id.login_number);
        mLoginPassword = (AmigoEditText) findViewById(R.id.login_password);
        mGetPasswordButton = (AmigoButton) findViewById(R.id.get_passwrod);
        mAutoLoginCheckBox = (CheckBox) findViewById(R.id.login_auto_checkbox);
        mLoginLayout = (LinearLayout) findViewById(R.id.crbt_login_panel);
        mPhoneNumber.addTextChangedListener(mOrderNumberTextChangedListener);
        mGetPasswordButton.setOnClickListener(mGetPasswordButtonClickListener);
        // Stays disabled until the number watcher sees a valid number; the setText below runs that
        // watcher.
        mGetPasswordButton.setEnabled(false);
        mLoginLayout.setOnClickListener(mLoginClickListener);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String number = telephonyManager.getLine1Number();
        // getLine1Number can return null; only numbers with the +86 prefix are prefilled, so
        // "+8613912345678" becomes "13912345678" after the first three characters are dropped.
        if (number != null && number.startsWith(UNICOM_NUMBER_PRE)) {
            number = number.substring(3, number.length());
            mPhoneNumber.setText(number);
        }
    }

    private void parseIntent() {
        Intent intent = getIntent();
        isGo2OrderList = intent.getBooleanExtra("go2OrderList", false);
        isRelogin = intent.getBooleanExtra("select_order_tab", false);
        // The ring details are only needed when the login ends on the order screen; on the
        // ordered-list path they stay null.
        if (!isGo2OrderList) {
            mRingId = intent.getStringExtra("ringId");
            mSongName = intent.getStringExtra("songName");
            mSingerName = intent.getStringExtra("singerName");
        }
    }

    /**
     * The whole login panel acts as the login button; the number is checked before the password,
     * so only the first failure is shown.
     */
    private View.OnClickListener mLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            mLoginNumber = getOrderPhoneNumber();
            mPassword = getPassword();
            if (!mLoginNumber.matches(LAWFUL_PHONE_NUMBER_REGEX)) {
                showToast(R.string.unicom_login_number_illegel);
            } else if (!mPassword.matches(LAWFUL_PASSWORD_REGEX)) {
                showToast(R.string.unicom_login_password_illegel);
            } else {
                mAutoLoginDialog.show();
                // Disabling the panel blocks repeated logins until a callback, or the open
                // dialog's dismiss listener, enables it again.
                mLoginLayout.setEnabled(false);
                mAsyncHandler.startUnicomLogin(TOKEN_UNICOM_LOGIN, mServerUrl, mLoginNumber, mPassword);
            }
        }
    };

    /**
     * Stores the checkbox state together with mLoginNumber; failed logins pass false.
     */
    private void saveAutoLoginInfo(boolean isChecked) {
        SharedPreferenceUtils.saveAutoLoginInfo(mContext, isChecked, mLoginNumber);
    }

    private String getOrderPhoneNumber() {
        return mPhoneNumber.getText().toString().trim();
    }

    private String getPassword() {
        return mLoginPassword.getText().toString().trim();
    }

    private View.OnClickListener mGetPasswordButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Uses the field's current text; the button is disabled and isCountDown set before any
            // reply, so the watcher cannot re-enable it in the meantime.
            mAsyncHandler.getLoginPassword(TOKEN_GET_LOGIN_PASSWORD, mServerUrl, getOrderPhoneNumber());
            mGetPasswordButton.setEnabled(false);
            isCountDown = true;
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
            if (s.toString().trim().matches(LAWFUL_PHONE_NUMBER_REGEX)) {
                // A valid number enables the button only when no countdown is running.
                mGetPasswordButton.setEnabled(!isCountDown);
            } else {
                mGetPasswordButton.setEnabled(false);
            }
        }
    };

    private class LoginAsyncHandler extends AsyncHandler {
        public LoginAsyncHandler(Context context) {
            super(context);
        }

        @Override
        protected void onUnicomGetLoginPasswordComplete(int token, ResponseInfo response) {
            // Only a sent code runs the countdown; after a failure the number can be edited again.
            isCountDown = response != null && "000000".equals(response.getResCode());
            // On a null response, or any code other than "000000", the button is enabled again at
            // once.
            if (response == null) {
                showToast(R.string.unicom_get_password_network_exception);
                mGetPasswordButton.setEnabled(true);
            } else {
                Log.i(TAG, "rescode=" + response.getResCode());
                if ("000000".equals(response.getResCode())) {
                    // The first tick comes after one second, and each tick shows the count before
                    // lowering it, so the button reads (59) down to (1) and resets on the sixtieth
                    // tick.
                    mHandler.sendEmptyMessageDelayed(EVENT_GET_PASSWORD_COUNTDOWN, EVENT_TIMERTASK_CYCLE_TIME);
                    showToast(R.string.unicom_get_password_success);
                } else if ("100002".equals(response.getResCode())) {
                    mGetPasswordButton.setEnabled(true);
                    showToast(R.string.unicom_get_password_fail_server_business);
                } else {
                    mGetPasswordButton.setEnabled(true);
                    showToast(R.string.unicom_get_password_fail);
                }
            }
        }

        /**
         * Every failure branch dismisses the progress dialog and re-enables the panel; on "000000"
         * without go2OrderList, the dialog stays up until onCheckUnicomComplete.
         */
        @Override
        protected void onUnicomLoginComplete(int token, ResponseInfo response) {
            if (response == null) {
                mAutoLoginDialog.dismiss();
                showToast(R.string.unicom_login_network_exception);
                mLoginLayout.setEnabled(true);
            } else if ("000000".equals(response.getResCode())) {
                saveAutoLoginInfo(mAutoLoginCheckBox.isChecked());
                if (isGo2OrderList) {
                    // The result is set before finish so that the caller receives 300.
                    setResult(RESULT_CODE_SWITCH_NUMBER);
                    Intent intent = new Intent(UnicomLoginActivity.this, UnicomPrelistenOrderedActivity.class);
                    intent.putExtra("number", mLoginNumber);
                    if (isRelogin) {
                        // Forwards the "select_order_tab" flag that this screen received.
                        intent.putExtra("select_order_tab", true);
                    }
                    startActivity(intent);
                    finish();
                } else {
                    setResult(RESULT_CODE);
                    // The progress dialog stays showing through this request, and the check
                    // callback dismisses it.
                    mAsyncHandler.startUnicomCheck(TOKEN_CHECK_UNICOM_OPEN, mServerUrl, mLoginNumber);
                }
            } else if ("770002".equals(response.getResCode())) {
                // Any failed login clears the saved auto-login choice.
                saveAutoLoginInfo(false);
                mAutoLoginDialog.dismiss();
                showToast(R.string.unicom_login_fail_password_out_of_time);
                mLoginLayout.setEnabled(true);
            } else {
                saveAutoLoginInfo(false);
                mAutoLoginDialog.dismiss();
                showToast(R.string.unicom_login_fail);
                mLoginLayout.setEnabled(true);
            }
        }

        /**
         * Dismisses the dialog on every outcome. "000000" with state 1 opens the order screen; any
         * other state, or "301001", offers to open the service, and the panel is then re-enabled
         * by that dialog's dismiss listener.
         */
        @Override
        protected void onCheckUnicomComplete(int token, ResponseInfo response) {
            mAutoLoginDialog.dismiss();
            if (response == null) {
                showToast(R.string.unicom_check_network_exception);
                mLoginLayout.setEnabled(true);
            } else if ("000000".equals(response.getResCode())) {
                if (response.getState() == 1) {
                    mLoginLayout.setEnabled(true);
                    startUnicomOrderActivity();
                } else {
                    showOpenUnicomVipDialog();
                }
            } else if ("301001".equals(response.getResCode())) {
                showOpenUnicomVipDialog();
            } else {
                showToast(R.string.unicom_check_network_exception);
                mLoginLayout.setEnabled(true);
            }
        }

        @Override
        protected void onOpenUnicomNoVerifycodeComplete(int token, ResponseInfo response) {
            // mOpeningDialog is created by the open dialog's positive button just before this
            // request, so it exists when this callback runs.
            mOpeningDialog.dismiss();
            if (response == null) {
                showToast(R.string.unicom_open_network_exception);
            } else if ("000000".equals(response.getResCode()) || "000001".equals(response.getResCode())) {
                showToast(R.string.unicom_open_normal_success);
                startUnicomOrderActivity();
            } else {
                // The toast appends the raw response code to the failure message.
                Toast.makeText(mContext, getString(R.string.toast_open_failed) + "open code:" + response.getResCode(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void resetGetPasswordButtonState() {
        countDown = 59;
        mGetPasswordButton.setText(R.string.unicom_get_password);
        // After the countdown, the button is enabled only if the current number is valid.
        mGetPasswordButton.setEnabled(getOrderPhoneNumber().matches(LAWFUL_PHONE_NUMBER_REGEX));
    }

    /**
     * Created while the activity is constructed, so it handles its messages on the main thread,
     * where the button can be updated.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case EVENT_GET_PASSWORD_COUNTDOWN:
                // At 0 the countdown ends: isCountDown is cleared so the watcher can enable the
                // button again, and the label is reset.
                if (countDown == 0) {
                    isCountDown = false;
                    resetGetPasswordButtonState();
                } else {
                    mGetPasswordButton.setText(getString(R.string.unicom_get_password) + SMALL_BRACKETS_LEFT + countDown + SMALL_BRACKETS_RIGHT);
                    countDown--;
                    mHandler.sendEmptyMessageDelayed(EVENT_GET_PASSWORD_COUNTDOWN, EVENT_TIMERTASK_CYCLE_TIME);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Hands on the ring details and the logged-in number; finish keeps back from returning to this
     * login screen.
     */
    private void startUnicomOrderActivity() {
        Intent orderIntent = new Intent(this, UnicomOrderActivity.class);
        orderIntent.putExtra("ringId", mRingId);
        orderIntent.putExtra("songName", mSongName);
        orderIntent.putExtra("singerName", mSingerName);
        orderIntent.putExtra("number", mLoginNumber);
        startActivity(orderIntent);
        finish();
    }

    private void showOpenUnicomVipDialog() {
        AmigoAlertDialog.Builder builder = new AmigoAlertDialog.Builder(this);
        builder.setTitle(R.string.unicom_open_prompt_title);
        // "%s" is replaced by plain text substitution, not by String.format.
        builder.setMessage(getString(R.string.unicom_open_prompt_message).replace("%s", mLoginNumber));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.unicom_open_immediately, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mOpeningDialog = new AmigoProgressDialog(UnicomLoginActivity.this);
                mOpeningDialog.setCancelable(false);
                mOpeningDialog.setCanceledOnTouchOutside(false);
                mOpeningDialog.setMessage(getString(R.string.unicom_openning));
                mOpeningDialog.show();
                mAsyncHandler.startUnicomOpenNoVerifyCode(TOKEN_UNICOM_OPEN_NO_VERIFYCODE, mServerUrl, mLoginNumber);
            }
        });
        AmigoAlertDialog dialog = builder.create();
        // Either button dismisses the dialog, so this listener re-enables the panel after both
        // cancel and open.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mLoginLayout.setEnabled(true);
            }
        });
        dialog.show();
    }

    private void showToast(int id) {
        Toast.makeText(mContext, id, Toast.LENGTH_SHORT).show();
    }
}
