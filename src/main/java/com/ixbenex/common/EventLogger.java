/*
 * Copies a string map into a Bundle and passes it, with the event name, to the app's event logger.
 */
package com.ixbenex.common;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

/** Analytics events of the ad layer, sent through the app's {@link screen.recorder.common.util.EventLogger}. */
public class EventLogger {

    public static void logEvent(Context context, String event, Map<String, String> params) {
        Bundle bundle = new Bundle();
        // A null map still logs the event, with an empty bundle.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        screen.recorder.common.util.EventLogger.logEvent(context, event, bundle);
    }
}
