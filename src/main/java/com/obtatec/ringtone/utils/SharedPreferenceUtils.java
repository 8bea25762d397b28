/*
 * Stores login and app state in the "auto_login" preferences file and search data in a "search"
 * file. Auto-login saves a number together with the IMSIs of the SIMs that TelephonyUtils reports
 * for "unicom" at that moment. isNeedLogin later compares those stored IMSIs with the current SIMs
 * and asks for login again when they no longer match. Word lists are flattened into one
 * "#"-separated string on save and split back on load, and every write uses a synchronous commit.
 */
package com.obtatec.ringtone.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtatec.ringtone.cmcc.TelephonyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SharedPreferenceUtils {

    private static final String AUTO_LOGIN_FILE = "auto_login";
    private static final String AUTO_LOGIN_KEY = "auto_number";
    private static final String UNICOM_IMSI_FIRST_KEY = "imsi_1";
    private static final String UNICOM_IMSI_SECOND_KEY = "imsi_2";
    public static final String FEEDBACK_USER_NUMBER = "feedback_usernumber";

    public static String getAutoNumber(Context context) {
        return getSharedPreference(context).getString(AUTO_LOGIN_KEY, "");
    }

    /**
     * Both IMSIs default to "", so with one or two SIMs present, a device that never saved
     * auto-login needs login.
     */
    public static boolean isNeedLogin(Context context) {
        SharedPreferences sharedPref = getSharedPreference(context);
        String imsi1 = sharedPref.getString(UNICOM_IMSI_FIRST_KEY, "");
        String imsi2 = sharedPref.getString(UNICOM_IMSI_SECOND_KEY, "");
        List<TelephonyUtils.MySimInfo> list = TelephonyUtils.getMySimInfoList(context, "unicom");
        return isNeedLoginCompare(list, imsi1, imsi2);
    }

    public static void saveAutoLoginInfo(Context context, boolean isChecked,
            String newNumber) {
        SharedPreferences.Editor edit = getSharedPreference(context).edit();
        if (isChecked) {
            // Only one or two SIMs are recorded. With none or more than two, the old IMSI entries
            // stay as they were, while the new number is still saved.
            List<TelephonyUtils.MySimInfo> list = TelephonyUtils.getMySimInfoList(context, "unicom");
            if (list.size() == 1) {
                edit.putString(UNICOM_IMSI_FIRST_KEY, list.get(0).mImsi);
                edit.putString(UNICOM_IMSI_SECOND_KEY, "");
            } else if (list.size() == 2) {
                edit.putString(UNICOM_IMSI_FIRST_KEY, list.get(0).mImsi);
                edit.putString(UNICOM_IMSI_SECOND_KEY, list.get(1).mImsi);
            }
            edit.putString(AUTO_LOGIN_KEY, newNumber);
        } else {
            edit.putString(AUTO_LOGIN_KEY, "");
            edit.putString(UNICOM_IMSI_FIRST_KEY, "");
            edit.putString(UNICOM_IMSI_SECOND_KEY, "");
        }
        // commit writes the batched changes together on the calling thread.
        edit.commit();
    }

    private static SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences(AUTO_LOGIN_FILE, Context.MODE_PRIVATE);
    }

    /**
     * A null list means login is needed. With one SIM, the first stored IMSI must equal it and the
     * second must be empty. With two SIMs, both stored IMSIs must match in either order, so stored
     * (A, B) passes for a SIM list [B, A].
     */
    private static boolean isNeedLoginCompare(List<TelephonyUtils.MySimInfo> list, String imsi1, String imsi2) {
        boolean back = false;
        if (list == null) {
            back = true;
        } else if (list.size() == 1) {
            if (imsi1.isEmpty() || !imsi2.isEmpty()) { // 取出的两个IMSI存在问题
                return true;
            }
            if (!imsi1.equals(list.get(0).mImsi)) {// 记录的IMSI与当前卡不一致
                return true;
            } else {
                return false;
            }
        } else if (list.size() == 2) {
            if (imsi1.isEmpty() || imsi2.isEmpty()) { // 取出的两个IMSI存在问题
                return true;
            }
            if (imsi1.equals(list.get(0).mImsi) && list.get(1).mImsi.equals(imsi2)) { // 记录的卡0和卡1正确
                return false;
            } else if (list.get(1).mImsi.equals(imsi1) && list.get(0).mImsi.equals(imsi2)) { // 记录的卡0和卡1
                                                                                             // 顺序错误
                return false;
            } else { // 记录的卡0和卡1有误
                return true;
            }
        }
        // Reached for a list of zero or more than two SIMs, which counts as not needing login.
        return back;
    }

    public static ArrayList<String> getStrListFromPref(Context context, String prefName) {
        String spString = context.getSharedPreferences("search", Context.MODE_PRIVATE).getString(
                prefName, null);
        ArrayList<String> hotwords = new ArrayList<String>();
        if (spString == null || spString.length() == 0) {
            return hotwords;
        }
        // Saved strings end with "#", and split drops trailing empty strings, so "a#b#" loads as
        // [a, b]. "a##b#" keeps the empty middle entry as [a, "", b], and a word containing "#"
        // comes back as two words.
        String[] words = spString.split("#");
        for (int i = 0; i < words.length; i++) {
            hotwords.add(words[i]);
        }
        return hotwords;
    }

    /**
     * Returns 0 when nothing was saved, which matches no day of the month.
     */
    public static long getHotWordsTimeFromPref(Context context) {
        return context.getSharedPreferences("search", Context.MODE_PRIVATE).getLong(
                "hotWordsTime", 0);
    }

    /**
     * A null list writes nothing and keeps the old value. An empty list stores "", which loads
     * back as an empty list.
     */
    public static void saveStrListToPref(Context context, String prefName, ArrayList<String> list) {
        StringBuffer sb = new StringBuffer();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.get(i));
                sb.append("#");
            }
            SharedPreferences share = context.getSharedPreferences("search", Context.MODE_PRIVATE);
            share.edit().putString(prefName, sb.toString()).commit();
        }
    }

    public static void saveHotWordsTimeToPref(Context context) {
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        // Stores only the local day of the month, 1 to 31, not a timestamp, so any time on the 5th
        // stores 5.
        int days = date.getDate();
        SharedPreferences share = context.getSharedPreferences("search", Context.MODE_PRIVATE);
        share.edit().putLong("hotWordsTime", days).commit();
    }

    public static void saveFirstTimeEnterApp(Context context) {
        SharedPreferences sharedPreference = getSharedPreference(context);
        sharedPreference.edit().putBoolean("isFirstEnterApp", false).commit();
    }

    /**
     * The flag lives in the auto-login file and reads true until saveFirstTimeEnterApp has run
     * once.
     */
    public static boolean isFirstTimeEnterApp(Context context) {
        return getSharedPreference(context).getBoolean("isFirstEnterApp", true);
    }

    public static void setFeedbackUserNumber(Context context, String phoneNumber) {
        SharedPreferences sharedPreference = getSharedPreference(context);
        sharedPreference.edit().putString(FEEDBACK_USER_NUMBER, phoneNumber).commit();
    }

    public static String getFeedbackUserNumber(Context context) {
        return getSharedPreference(context).getString(FEEDBACK_USER_NUMBER, "");
    }
}
