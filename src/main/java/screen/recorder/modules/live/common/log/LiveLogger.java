/*
 * Static wrappers over android.util.Log for debug and error lines. String.valueOf turns a null
 * message into the text "null" rather than passing null to Log.
 */
package screen.recorder.modules.live.common.log;

import android.util.Log;

/**
 * Log lines of the live streaming parts.
 */
public final class LiveLogger {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private LiveLogger() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
