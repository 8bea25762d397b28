/*
 * Holds constants shared by the ringtone client and chooses between production and test server
 * addresses. Test addresses are used only when external storage is mounted and a marker file with
 * a fixed name exists at its root. getCmccServerUrl and getGionServerUrl recheck this on every
 * call. formatDuration turns a millisecond string into "mm:ss" text, and getUserFeedback registers
 * a reply listener with FeedbackManager and then syncs.
 */
package com.obtatec.ringtone.utils;

import android.app.Activity;
import android.os.Environment;

import com.obtatec.ringtone.feedback.ConversationActivity;
import com.obtatec.ringtone.feedback.FeedbackManager;

import java.io.File;

public class RingToneUtils {
    public static final int NUM_PER_PAGE = 20;
    public static final String GIONEE_CMCC_SERVER_URL = "http://ringserver.example/music/cmcc";
    public static final String TEST_GIONEE_CMCC_SERVER_URL = "http://t-ringserver.example/music/cmcc";
    public static final String ACTION_PLAY = "com.obtatec.ringtone.action.play";
    public static final String ACTION_PAUSE = "com.obtatec.ringtone.action.pause";
    public static final String ACTION_STOP = "com.obtatec.ringtone.action.stop";
    public static final String GIONEE_SERVER_URL = "http://ringserver.example";
    public static final String TEST_GIONEE_SERVER_URL = "http://t-ringserver.example";
    public static final String CONTENT_TYPE_RING = "ring";
    public static final String CONTENT_TYPE_CRBT = "crbt";
    

    public static boolean isInTestEnvironment(){
        boolean isMobileSdCardExist = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
        if (isMobileSdCardExist) {
            File sdCardFile = Environment.getExternalStorageDirectory(); // 获取跟目录
            // Only existence is checked, not content, so a directory with this name also switches
            // to the test servers. A mounted card without it, or no mounted card, means
            // production.
            File testFile = new File(sdCardFile, "gnringtone1234567890");
            if (testFile.exists()) {
                return true;
            }else{
                return false;
            }
        }
        return false;
    }
    
    public static String getCmccServerUrl(){
        if(isInTestEnvironment()){
            return TEST_GIONEE_CMCC_SERVER_URL;
        }else{
            return GIONEE_CMCC_SERVER_URL;
        }
    }
    
    public static String getGionServerUrl(){
        if(isInTestEnvironment()){
            return TEST_GIONEE_SERVER_URL;
        }else{
            return GIONEE_SERVER_URL;
        }
    }
    /**
     * Input is in milliseconds. Null, blank, negative or non-numeric text gives "00:00".
     */
    public static String formatDuration(String duration) {
        if (duration == null || "".equals(duration.trim()) || duration.startsWith("-")) {
            return "00:00";
        }
        String result = "00:00";
        try {
            // Integer division drops the remainder, so "59999" gives 59 seconds, "00:59". Text
            // with leading spaces such as " 5000" passes the trim check above but fails parsing,
            // and so do values above Integer.MAX_VALUE; both stay "00:00".
            int totalSeconds = Integer.parseInt(duration) / 1000;
            if (totalSeconds < 10) {
                result = "00:0" + totalSeconds;
            } else if (totalSeconds < 60) {
                result = "00:" + totalSeconds;
            } else {
                // Minutes are not capped at 59. For example, "125000" gives 2 minutes 5 seconds,
                // "02:05", "3600000" gives "60:00", and "6000000" gives 6000 seconds, "100:00".
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds % 60;
                if (minutes < 10) {
                    if (seconds < 10) {
                        result = "0" + minutes + ":0" + seconds;
                    } else {
                        result = "0" + minutes + ":" + seconds;
                    }
                } else {
                    if (seconds < 10) {
                        result = minutes + ":0" + seconds;
                    } else {
                        result = minutes + ":" + seconds;
                    }
                }
            }
        } catch (NumberFormatException ex) {
        }
        return result;
    }
    
    public static void getUserFeedback(Activity context) {
        FeedbackManager feedbackManager = FeedbackManager.getInstance(context);
        // A ConversationActivity supplies its own current listener, so replies go to it. Any other
        // activity gets a listener that ignores the reply.
        if (context instanceof ConversationActivity) {
            ConversationActivity activity = (ConversationActivity) context;
            feedbackManager.registerFeedbackListener(activity.getCurFeedbackListener());
        } else {
            feedbackManager.registerFeedbackListener(new FeedbackManager.FeedbackReceiveListener() {
                @Override
                public void onReceiveReply() {
                }
            });
        }
        // The listener is registered first, since sync may answer on its own thread at once.
        feedbackManager.sync();
    }

}
