/*
 * Screen for the contact detail that accompanies feedback. The field is prefilled from
 * SharedPreferenceUtils, and the save button stores any non-blank text there before closing.
 * Closing through finish also hides the soft keyboard, using the edit field's window token.
 */
package com.obtatec.ringtone.feedback;

import amigoui.widget.AmigoEditText;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.utils.SharedPreferenceUtils;
import com.umeng.fb.FeedbackAgent;

public class ContactActivity extends BaseActivity {
    private static final String KEY_UMENG_CONTACT_INFO_PLAIN_TEXT = "plain";

    private FeedbackAgent mAgent;

    private AmigoEditText mContactInfoEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.umeng_fb_activity_contact);

        initView();
        mActionBar.setTitle(R.string.umeng_fb_contact_info);

        // Runs after initView, which must already have found the edit field.
        updateView();
    }

    private void initView() {
        mAgent = new FeedbackAgent(this);
        mContactInfoEdit = (AmigoEditText) findViewById(R.id.umeng_fb_contact_info);
        Button saveBtn = (Button) findViewById(R.id.umeng_fb_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveUserInfo();
                finish();
            }
        });
    }

    private void updateView() {
        mContactInfoEdit.setText(SharedPreferenceUtils.getFeedbackUserNumber(this));
    }

    private void saveUserInfo() {
        String contact = mContactInfoEdit.getEditableText().toString();
        // Blank or whitespace-only input keeps the previously stored value; non-blank text is
        // stored untrimmed.
        if (contact != null && !"".equals(contact.trim())) {
            SharedPreferenceUtils.setFeedbackUserNumber(this, contact);
        }
    }

    private void hideInputMethod() {
        InputMethodManager inputMethodMgr =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodMgr.hideSoftInputFromWindow(mContactInfoEdit.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void finish() {
        // Any path that calls finish, including the save button, also hides the keyboard here.
        super.finish();
        hideInputMethod();
    }
}
