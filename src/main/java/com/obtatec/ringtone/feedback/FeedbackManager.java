/*
 * Keeps one shared manager for feedback conversations: sync() starts a sync with the feedback SDK,
 * and its callbacks go to the one registered FeedbackReceiveListener. Developer replies also raise
 * a system notification, unless the last Activity passed to getInstance is the conversation
 * screen. getInstance must run first, because it sets the static Activity that getConversation,
 * the notification code and the screen check all use. registerFeedbackListener should run before
 * sync, since both sync callbacks call that listener directly.
 */
package com.obtatec.ringtone.feedback;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.obtatec.ringtone.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.util.List;

/**
 * 意见反馈业务数据类，单例便于接收数据变化及更新UI
 *
 */
public class FeedbackManager {
	
	/**
	 * Static and replaced on every getInstance call, so it holds the Activity passed most
	 * recently; that one is used for notifications and for the screen check.
	 */
	private static Activity mContext;
    
    /**
     * Fetched only inside showNotification, so cancelAllNotification does nothing until a
     * notification has been shown.
     */
    private NotificationManager mNotificationManager;
    private FeedbackReceiveListener mReceiveReplyListener;
    
    /**
     * 变更监听，收到回复后显示Notification
     */
    private Conversation.SyncListener mSyncListener = new Conversation.SyncListener() {
        /**
         * 回复提交成功，刷新UI
         */
        @Override
        public void onSendUserReply(List<Reply> replyList) {
            // A null list skips the refresh, but an empty list still refreshes.
            if (replyList != null) {
                mReceiveReplyListener.onReceiveReply();
            }
        }

        /**
         * 收到回复，显示通知
         */
        @Override
        public void onReceiveDevReply(List<DevReply> replyList) {
            if (replyList == null || replyList.isEmpty()) {
                return;
            }
            
            // While the conversation screen is the current context, the screen is refreshed
            // through the listener and no notification is shown.
            if (shouldShowNotification()) {
                showNotification(replyList);
            }

			mReceiveReplyListener.onReceiveReply();
        }
    };
    
    /**
     * 接收回复listener
     *
     */
    public interface FeedbackReceiveListener {
    	public void onReceiveReply();
    }
    
    private FeedbackManager() {}
    
    // 静态内部类实现
    private static class HolderManager {
    	/**
    	 * The JVM creates this once, when HolderManager is first loaded, so every getInstance call
    	 * returns the same object.
    	 */
    	private static final FeedbackManager manager = new FeedbackManager();
    }

    /**
     * Each call overwrites the shared Activity before returning the single instance, which changes
     * the context for all later work.
     */
    public static FeedbackManager getInstance(Activity context) {
    	mContext = context;
    	return HolderManager.manager;
    }
    
    /**
     * 注册到对应的Activity
     * @param receiveReplyListener
     */
    public void registerFeedbackListener(FeedbackReceiveListener receiveReplyListener) {
    	this.mReceiveReplyListener = receiveReplyListener;
    }
    
    /**
     * 启动会话变更监听
     */
    public void sync() {
    	Conversation conversation = getConversation();
    	// Results arrive in mSyncListener, which may show a notification and then calls the
    	// registered listener.
    	conversation.sync(mSyncListener);
    }
    
    /**
     * 取会话，获取失败时实例化一个空对象
     */
    public Conversation getConversation() {
    	// Any exception while building the agent or reading its default conversation falls back to
    	// a new Conversation for the same Activity, so callers get an object instead of the
    	// exception.
    	try {
			FeedbackAgent feedbackAgent = new FeedbackAgent(mContext);
			return feedbackAgent.getDefaultConversation();
		} catch (Exception e) {
			return new Conversation(mContext);
		}
    }
    
    /**
     * 显示通知
     * @param replyList
     */
    private void showNotification(List<DevReply> replyList) {
        int replySize = replyList.size();
        if (replySize > 0) {
	        Intent intent = new Intent();
	        intent.setClass(mContext, ConversationActivity.class);
	        // CLEAR_TOP clears activities above an existing ConversationActivity, so tapping the
	        // notification returns to it instead of stacking another copy.
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        PendingIntent pi = PendingIntent.getActivity(mContext, intent.hashCode(),
	        													 intent, 
	        													 PendingIntent.FLAG_UPDATE_CURRENT);
	        String title = mContext.getString(R.string.umeng_feedback_notify_title);
	        // Only the newest reply, the last in the list, is shown; with three replies that is
	        // index 2.
	        String content = replyList.get(replySize - 1).getContent();
	        Notification.Builder builder = new Notification.Builder(mContext)
	          .setContentTitle(title)
	          .setContentText(content)
	          .setContentIntent(pi)
	          .setSmallIcon(R.drawable.app_crbt)
	          .setDefaults(Notification.DEFAULT_SOUND)
	          .setAutoCancel(true)
	          .setTicker(title);
			builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_crbt));
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is the hashCode of a fresh builder object, so later notifications are
			// generally not replaced by earlier ones; cancelAllNotification clears them together.
			mNotificationManager.notify(builder.hashCode(), builder.getNotification());
        }
    }
    
    private boolean shouldShowNotification() {
    	// True unless the stored Activity, which comes from the latest getInstance call, is a
    	// ConversationActivity.
    	return !(mContext instanceof ConversationActivity);
    }
    
    /**
     * 取消所有反馈通知
     */
    public void cancelAllNotification() {
    	if (mNotificationManager != null) {
        	// cancelAll removes every notification this app has shown, not only feedback ones.
        	mNotificationManager.cancelAll();
        }
    }
}
