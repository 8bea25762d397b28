// Stand-in for the YouJu analytics SDK: accepts the app's page and event reports and sends
// nothing anywhere.
package com.youju.statistics;

import android.content.Context;

import java.util.Map;

public class YouJuAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, String label,
            Map<String, Object> params) {
    }
}
