// Stand-in for the MoPub ad SDK logger: writes to logcat.
package com.mopub.common.logging;

import android.util.Log;

public class MoPubLog {
    private static final String TAG = "MoPub";

    public enum LogLevel { INFO }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
