// Stand-in for the Umeng feedback SDK's FeedbackAgent: hands out the app's feedback thread and
// keeps the user's contact info in the app's shared preferences (sync "uploads" it there).
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackAgent {
    private static final String PREFS = "umeng_fb_user";
    private static final String KEY_CONTACT = "contact";

    private final Context mContext;
    private UserInfo mUserInfo;

    public FeedbackAgent(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    public Conversation getDefaultConversation() {
        return new Conversation(mContext);
    }

    // The info set on this agent, else the info last synced; null when there is none.
    public UserInfo getUserInfo() {
        if (mUserInfo != null) {
            return mUserInfo;
        }
        String stored = prefs().getString(KEY_CONTACT, null);
        if (stored == null) {
            return null;
        }
        Map<String, String> contact = new HashMap<String, String>();
        try {
            JSONObject json = new JSONObject(stored);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                contact.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            return null;
        }
        UserInfo info = new UserInfo();
        info.setContact(contact);
        return info;
    }

    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public void sync() {
        if (mUserInfo == null) {
            return;
        }
        String contact = new JSONObject(mUserInfo.getContact()).toString();
        prefs().edit().putString(KEY_CONTACT, contact).commit();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
