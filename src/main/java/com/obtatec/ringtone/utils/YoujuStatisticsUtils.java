/*
 * Sends usage events to two analytics libraries, YouJuAgent and MobclickAgent, and defines the
 * event id strings that callers pass. YouJu events go out whenever their arguments pass the
 * checks. MobclickAgent events go out only while the mutable UMENG_STATISTICS flag is true.
 * firstLaunch sends a one-time launch event, guarded by a flag in the "youju_statistics"
 * preferences file. onEvent and onEventUmeng catch and print failures from the library call.
 */
package com.obtatec.ringtone.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.analytics.MobclickAgent;
import com.youju.statistics.YouJuAgent;

import java.util.HashMap;
import java.util.Map;

public class YoujuStatisticsUtils {
    
    public static final String FIRST_LAUNCH = "Firstlaunch";
    public static final String REVIEW_LISTENED = "ReviewListened";
    public static final String REVIEW_SET = "ReviewSet";
    public static final String USE_CRBT = "UseCrbt";
    public static final String SET_CRBT = "SetCrbt";
    public static final String USE_RING = "UseRing";
    public static final String SET_LOCAL_RING = "SetLocalRing";
    public static final String SET_ONLINE_RING = "SetOnlineRing";
    public static final String RING_PLAY_START = "RingPlayStart";
    public static final String CRBT_PLAY_START = "CrbtPlayStart";
    public static final String RING_PLAY_FAIL = "RingPlayFail";
    public static final String CRBT_PLAY_FAIL = "CrbtPlayFail";
    public static final String RING_DOWNLOAD = "RingDownLoad";
    public static final String RING_DOWNLOAD_FAIL = "RingDownloadFail";
    public static final String ABOUT = "About";
    public static final String CHECK_NEW_VERSION = "CheckNewVersion";
    public static final String UPGRADE = "Upgrade";
    public static final String GIVE_CRBT = "GiveCrbt";
    public static final String PUSH_MAIL_LINK = "PushMailLink";
    
    public static final String enterRing = "enterRing";
    public static final String enterCMCCRing = "enterCMCCRing";
    
    
    public static final String enterCUCCRing = "enterCUCCRing";
    
    public static final String ORDER_CMCC_RINGTONE_COMPLETE = "orderCMCCRingSuccess";
    public static final String ORDER_CUCC_RINGTONE_COMPLETE = "orderCUCCRingSuccess";
    
    /**
     * Public and non-final, so any code can switch MobclickAgent reporting on or off at run time.
     * While it is false, onEventUmeng sends nothing.
     */
    public static boolean UMENG_STATISTICS = false;
    
  
    public static final String UNICOM_REVIEW_SET = "ReviewSet2";
    public static final String UNICOM_REVIEW_LISTENED = "ReviewListened2";
    public static final String UNICOM_SET_CRBT = "SetCrbt2";
    public static final String UNICOM_USE_CRBT = "UseCrbt2";
    public static final String UNICOM_CRBT_PLAY_START = "CrbtPlayStart2";
    public static final String UNICOM_CRBT_PLAY_FAIL = "CrbtPlayFail2";

   
    /**
     * The flag is committed before the event is sent, so the event is attempted at most once until
     * the app's data is cleared, even if sending throws.
     */
    public static void firstLaunch(Context context ){
        SharedPreferences sharedPreferences = context.getSharedPreferences("youju_statistics", Context.MODE_PRIVATE);
        boolean firstLogin = sharedPreferences.getBoolean("isFirstLogin", true);
        if(firstLogin){
            sharedPreferences.edit().putBoolean("isFirstLogin", false).commit();
            YouJuAgent.onEvent(context, FIRST_LAUNCH);
        }
    }
    
    /**
     * A null context or a null or empty event id is dropped silently. label and map are passed on
     * unchecked, and catching Throwable also swallows errors, not only exceptions.
     */
    public static void onEvent(Context context, String eventId, String label,Map<String, Object> map){
        try{
            if(context != null && eventId != null && !"".equals(eventId)){
                YouJuAgent.onEvent(context, eventId, label, map);
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
        
    }
    
    private static void onEventUmeng(Context context,String eventId,Map<String, String> map_ekv){
        try{
            if(UMENG_STATISTICS){
                MobclickAgent.onEvent(context, eventId, map_ekv);
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reports only to MobclickAgent, tagged with the caller's simple class name, and does nothing
     * while UMENG_STATISTICS is false. context must be non-null, since getClass runs before any
     * check.
     */
    public static void postOrderEvent(Context context, String eventId){
        Map<String, String> map_ekv = new HashMap<String, String>();
        // getSimpleName gives, for example, "ConversationActivity" for that class, or an empty
        // string for an anonymous class.
        map_ekv.put("Activity", context.getClass().getSimpleName());
        onEventUmeng(context, eventId, map_ekv);
    }


}
