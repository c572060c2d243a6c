package screen.recorder.common.firebase.remoteconfig;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import screen.recorder.ScreenRecorderApplication;
import screen.recorder.common.util.EventLogger;

/**
 * Firebase access: the remote config values and the periodic usage report.
 */
public final class FirebaseReporter {

    private static final FirebaseReporter INSTANCE = new FirebaseReporter();

    private FirebaseReporter() {
    }

    public static FirebaseReporter getInstance() {
        return INSTANCE;
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return FirebaseRemoteConfig.getInstance();
    }

    /** Periodic (hourly, while the recording service runs) usage report. */
    public void report() {
        Context context = ScreenRecorderApplication.getInstance();
        EventLogger.logEvent(context, "hourly_report");
    }
}
