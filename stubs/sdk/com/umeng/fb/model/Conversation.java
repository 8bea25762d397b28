// Stand-in for the Umeng feedback SDK's Conversation: the app's one feedback thread, kept as JSON
// in the app's shared preferences so every Conversation of the app sees the same thread. There is
// no server: sync marks queued user replies as sent and delivers developer replies that a test
// added with addDevReplyForTest.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
    private static final String PREFS = "umeng_fb_conversation";
    private static final String KEY_THREAD = "thread";
    private static final Object sLock = new Object();

    public interface SyncListener {
        void onSendUserReply(List<Reply> replyList);

        void onReceiveDevReply(List<DevReply> replyList);
    }

    private final Context mContext;

    public Conversation(Context context) {
        Context app = context.getApplicationContext();
        mContext = app != null ? app : context;
    }

    public void addUserReply(String content) {
        append(mContext, false, content);
    }

    // User replies (sent or queued) and delivered developer replies, oldest first.
    public List<Reply> getReplyList() {
        List<Reply> replies = new ArrayList<Reply>();
        synchronized (sLock) {
            JSONArray thread = load(mContext);
            for (int i = 0; i < thread.length(); i++) {
                JSONObject e = thread.optJSONObject(i);
                boolean dev = e.optBoolean("dev");
                if (dev && e.optBoolean("pending")) {
                    continue;
                }
                replies.add(toReply(e));
            }
        }
        return replies;
    }

    // Works on a background thread; a listener is called only for a non-empty list.
    public void sync(final SyncListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Reply> sent = new ArrayList<Reply>();
                List<DevReply> received = new ArrayList<DevReply>();
                synchronized (sLock) {
                    JSONArray thread = load(mContext);
                    for (int i = 0; i < thread.length(); i++) {
                        JSONObject e = thread.optJSONObject(i);
                        if (!e.optBoolean("pending")) {
                            continue;
                        }
                        put(e, "pending", false);
                        Reply reply = toReply(e);
                        if (reply instanceof DevReply) {
                            received.add((DevReply) reply);
                        } else {
                            sent.add(reply);
                        }
                    }
                    save(mContext, thread);
                }
                if (listener != null && !sent.isEmpty()) {
                    listener.onSendUserReply(sent);
                }
                if (listener != null && !received.isEmpty()) {
                    listener.onReceiveDevReply(received);
                }
            }
        }).start();
    }

    // For tests: a developer's answer arriving at the server, delivered by the next sync.
    public static void addDevReplyForTest(Context context, String content) {
        Context app = context.getApplicationContext();
        append(app != null ? app : context, true, content);
    }

    private static void append(Context context, boolean dev, String content) {
        JSONObject e = new JSONObject();
        put(e, "dev", dev);
        put(e, "content", content);
        put(e, "time", System.currentTimeMillis());
        put(e, "pending", true);
        synchronized (sLock) {
            JSONArray thread = load(context);
            thread.put(e);
            save(context, thread);
        }
    }

    private static Reply toReply(JSONObject e) {
        String content = e.isNull("content") ? null : e.optString("content");
        long time = e.optLong("time");
        return e.optBoolean("dev") ? new DevReply(content, time) : new Reply(content, time);
    }

    private static void put(JSONObject e, String name, Object value) {
        try {
            e.put(name, value);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONArray load(Context context) {
        try {
            return new JSONArray(prefs(context).getString(KEY_THREAD, "[]"));
        } catch (JSONException ex) {
            return new JSONArray();
        }
    }

    private static void save(Context context, JSONArray thread) {
        prefs(context).edit().putString(KEY_THREAD, thread.toString()).commit();
    }
}
