/*
 * Logs each event to logcat, then sends it to Umeng MobclickAgent with the application context.
 * The event goes either bare or with the Bundle flattened into a string map.
 */
package screen.recorder.common.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics events, sent through Umeng. Never throws; a null context (detached fragment) only logs.
 */
public final class EventLogger {

    private static final String TAG = "EventLogger";

    private EventLogger() {
    }

    public static void logEvent(Context context, String event) {
        logEvent(context, event, null);
    }

    public static void logEvent(Context context, String event, Bundle params) {
        // Logged before the null checks, so dropped events still appear in logcat.
        Log.d(TAG, "event " + event + (params != null ? " " + params : ""));
        if (context == null || event == null) {
            return;
        }
        try {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (params == null) {
                MobclickAgent.onEvent(app, event);
            } else {
                Map<String, String> map = new HashMap<>();
                for (String key : params.keySet()) {
                    // Every value becomes text: an int 5 becomes "5" and a null value becomes
                    // "null".
                    map.put(key, String.valueOf(params.get(key)));
                }
                MobclickAgent.onEvent(app, event, map);
            }
        } catch (Throwable t) {
            Log.w(TAG, "logEvent failed: " + t);
        }
    }
}
