package screen.recorder.common.util;

import android.content.Context;
import android.os.Build;

import screen.recorder.utils.AppUtils;

/**
 * Snapshot of what an error report needs: device, system, app version and the last recorder
 * configuration ("pref_record_info"). save() stores it under "pref_error_info" for the report
 * screen.
 */
public final class ErrorRecorder {

    private static volatile ErrorRecorder instance;

    private final Context context;

    private ErrorRecorder(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static ErrorRecorder getInstance(Context context) {
        if (instance == null) {
            synchronized (ErrorRecorder.class) {
                if (instance == null) {
                    instance = new ErrorRecorder(context);
                }
            }
        }
        return instance;
    }

    public void save() {
        String info = "model=" + Build.MANUFACTURER + " " + Build.MODEL
                + "\nandroid=" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
                + "\napp_version=" + AppUtils.getAppVersionCode(context)
                + "\nrecord_info=" + PrefUtils.get(context, "pref_record_info", "")
                + "\ntime=" + System.currentTimeMillis();
        PrefUtils.put(context, "pref_error_info", info);
    }
}
