/*
 * Shows the feedback conversation as a two-sided chat list and lets the user send new messages.
 * onCreate wires the views and binds ReplyListAdapter to the Conversation taken from
 * FeedbackManager. Each onResume calls cancelAllNotification, registers mReceiveListener and
 * syncs, and the listener refreshes the list on the UI thread when replies arrive. Sending first
 * pushes contact info containing the device id through a FeedbackAgent, then adds the text tagged
 * with the app version to the conversation, syncs and restarts MonitorService. The adapter reads
 * mConversation on every call, so replacing that field and notifying the adapter refreshes the
 * list.
 */
package com.obtatec.ringtone.feedback;

import amigoui.widget.AmigoEditText;
import amigoui.widget.AmigoListView;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtatec.ringtone.BaseActivity;
import com.obtatec.ringtone.R;
import com.obtatec.ringtone.feedback.FeedbackManager.FeedbackReceiveListener;
import com.obtatec.ringtone.utils.SharedPreferenceUtils;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConversationActivity extends BaseActivity {

    /** 对话内容 */
    private Conversation mConversation;

    /** 显示下发内容的列表控件 */
    private AmigoListView mReplyListView;

    /** 显示下发内容列表的适配器 */
    private ReplyListAdapter mReplyListAdapter;

    /** 输入用户上发内容 */
    private AmigoEditText mUserReplyEdit;

    /** 发送给友盟服务端 */
    private Button mSendMsgBtn;

    private FeedbackManager mFeedbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.umeng_fb_activity_conversation);
        // initView must run before initListData, which attaches the adapter to the list view that
        // initView finds.
        initView();
        mActionBar.setTitle(R.string.user_question);
        initListData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so registration and a sync happen each time, not
        // only at first launch.
        initFeedbackManager();
    }

    private void setAgentUserInfoContainImei() {
        TelephonyManager telephonyMgr = (TelephonyManager) this.
                getSystemService(Context.TELEPHONY_SERVICE);
        // The device id can be null, in which case no contact info is sent and sendMessage still
        // proceeds.
        String imei = telephonyMgr.getDeviceId();
        if (imei != null) {
            try {
                FeedbackAgent agent = new FeedbackAgent(this);
                UserInfo userInfo = agent.getUserInfo();
                if (userInfo == null) {
                    userInfo = new UserInfo();
                }
                String userNumber = SharedPreferenceUtils.getFeedbackUserNumber(this);
                Map<String, String> contact = userInfo.getContact();
                // Overwrites the plain contact entry with the device id and the saved number
                // joined by "::"; device id "123" and number "456" give "123::456".
                contact.put("plain", imei + "::" + userNumber);
                userInfo.setContact(contact);
                agent.setUserInfo(userInfo);
                agent.sync();
            } catch (Exception e) {
                // Failures are only logged; the message itself is still sent afterwards by the
                // send button's handler.
                e.printStackTrace();
            }
        }
    }

    private void initListData() {
        mFeedbackManager = FeedbackManager.getInstance(this);
        mConversation = mFeedbackManager.getConversation();
        mReplyListAdapter = new ReplyListAdapter();

        mReplyListView.setAdapter(mReplyListAdapter);
        mReplyListView.setSelection(mReplyListAdapter.getCount() - 1);
    }

    private void initFeedbackManager() {
        mFeedbackManager.cancelAllNotification();
        mFeedbackManager.registerFeedbackListener(mReceiveListener);
        sync();
    }

    public FeedbackReceiveListener getCurFeedbackListener() {
        return mReceiveListener;
    }

    private void initView() {
        mUserReplyEdit = (AmigoEditText) this.findViewById(R.id.umeng_fb_reply_content);
        mReplyListView = (AmigoListView) this.findViewById(R.id.umeng_fb_reply_list);

        View listHeader = LayoutInflater.from(this).inflate(R.layout.umeng_fb_list_header, null);
        mReplyListView.addHeaderView(listHeader);

        mUserReplyEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence msg, int arg1, int arg2, int arg3) {
                // Send is enabled while the field holds at least one character. Whitespace alone
                // still enables it, and sendMessage then rejects that text after trimming.
                if (msg != null && msg.length() > 0) {
                    mSendMsgBtn.setEnabled(true);
                } else {
                    mSendMsgBtn.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        View toContactView = findViewById(R.id.umeng_fb_conversation_contact_entry);
        toContactView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToContactPage();
            }
        });

        mSendMsgBtn = (Button) this.findViewById(R.id.umeng_fb_send);
        mSendMsgBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Contact info is pushed through a separate agent before the message is added, so
                // it goes out ahead of the new content.
                setAgentUserInfoContainImei();
                sendMessage();
            }
        });
    }

    private void sync() {
        mFeedbackManager.sync();
    }

    private FeedbackReceiveListener mReceiveListener = new FeedbackReceiveListener() {

        @Override
        public void onReceiveReply() {
            // The adapter and list view may only be touched on the UI thread, so the refresh is
            // posted there.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The conversation is fetched again and stored in the field the adapter reads,
                    // so notifyDataSetChanged shows the new replies.
                    mConversation = mFeedbackManager.getConversation();
                    mReplyListAdapter.notifyDataSetChanged();
                    mReplyListView.setSelection(mReplyListAdapter.getCount() - 1);
                }
            });
        }
    };

    /**
     * Returns versionName, or an empty string when it is null or the package lookup fails.
     */
    private String getVersion() {
        PackageManager packageManager = this.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            String version = packageInfo.versionName;
            if (version != null) {
                return version;
            } else {
                return "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    private void sendMessage() {
        String content = mUserReplyEdit.getEditableText().toString().trim();
        if (!TextUtils.isEmpty(content)) {
            mUserReplyEdit.getEditableText().clear();
            // The text "hello" with version 1.2 is stored as "hello [version: 1.2]"; getView
            // strips this tag again for display.
            content = content + " [version" + ": " + getVersion() + "]";
            mConversation.addUserReply(content);
            mReplyListAdapter.notifyDataSetChanged();
            sync();
            mReplyListView.setSelection(mReplyListAdapter.getCount() - 1);
            startMonitorService();
        } else {
            Toast.makeText(this, getResources().getString(R.string.umeng_empty_content),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void startMonitorService() {
        // Stopping first makes the service start anew for each sent message, instead of only
        // delivering another start request to a running instance.
        stopService(new Intent(this, MonitorService.class));
        startService(new Intent(this, MonitorService.class));
    }

    private void goToContactPage() {
        Intent intent = new Intent();
        intent.setClass(this, ContactActivity.class);
        this.startActivity(intent);
    }

    private class ReplyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            List<Reply> replyList = mConversation.getReplyList();
            // A null reply list is shown as an empty list.
            return replyList == null ? 0 : replyList.size();
        }

        @Override
        public Object getItem(int position) {
            return mConversation.getReplyList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Holder pattern: a newly inflated row caches its two TextViews in its tag, and
            // recycled rows fetch them back instead of searching the view tree.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.umeng_fb_list_item, null);
                viewHolder = new ViewHolder();

                viewHolder.mReplyDate = (TextView) convertView
                        .findViewById(R.id.umeng_fb_reply_date);
                viewHolder.mReplyContent = (TextView) convertView
                        .findViewById(R.id.umeng_fb_reply_content);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Reply reply = mConversation.getReplyList().get(position);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            int horizonMargin = getResources().getDimensionPixelSize(
                    R.dimen.feedback_list_item_margin_horizonal);
            int leftPadding = getResources().getDimensionPixelSize(
                    R.dimen.feedback_list_item_padding_left_horizonal);
            int rightPadding = getResources().getDimensionPixelSize(
                    R.dimen.feedback_list_item_padding_right_horizonal);
            int topPadding = getResources().getDimensionPixelSize(
                    R.dimen.feedback_list_item_padding_top_horizonal);

            // Developer replies sit on the left with the server bubble. Any other reply sits on
            // the right with the client bubble, with its left and right padding swapped.
            if (reply instanceof DevReply) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lp.leftMargin = horizonMargin;
                viewHolder.mReplyContent
                        .setBackgroundResource(R.drawable.feedback_conversation_server);
                viewHolder.mReplyContent.setPadding(leftPadding, topPadding,
                        rightPadding, topPadding);
            } else {
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.rightMargin = horizonMargin;
                viewHolder.mReplyContent
                        .setBackgroundResource(R.drawable.feedback_conversation_client);
                viewHolder.mReplyContent.setPadding(rightPadding, topPadding,
                        leftPadding, topPadding);
            }
            // New layout params are set on every bind, so a recycled row does not keep the
            // alignment rule left by its previous reply.
            viewHolder.mReplyContent.setLayoutParams(lp);
            viewHolder.mReplyDate.setText(getDateFormatStr(reply.getDatetime()));
            String content = reply.getContent();
            // Removes the version tag that sendMessage appended, so "hello [version: 1.2]"
            // displays as "hello ". When the tag starts at index 0 the content is shown unchanged.
            if (content != null && content.contains("[version")) {
                int index = content.indexOf("[version");
                if (index > 0) {
                    content = content.substring(0, index);
                }
            }
            viewHolder.mReplyContent.setText(content);
            return convertView;
        }

        private class ViewHolder {
            /* 显示内容发送时间 */
            public TextView mReplyDate;

            /* 显示内容 */
            public TextView mReplyContent;
        }

        private String getDateFormatStr(Date date) {
            // A missing timestamp shows as an empty string; otherwise the time is formatted as
            // year-month-day and 24-hour time with seconds.
            if (date == null)
                return "";
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.CHINA);
            return format.format(date);
        }
    }
}
