package screen.recorder.modules.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Time texts for the player and the per-video playback position it keeps.
 */
public class TimeFormatter {
    private static final String PROGRESS_PREFS = "player_progress";

    /** 65000 ms gives "01:05", 3725000 ms gives "01:02:05". */
    public static String formatDuration(long timeMs) {
        if (timeMs <= 0) {
            return "00:00";
        }
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public static String formatTime(long timeMs) {
        return formatDuration(timeMs);
    }

    /** A finishing or destroyed activity is swapped for the application, which Glide accepts. */
    public static Context resolveContext(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return activity.getApplicationContext();
            }
        }
        return context;
    }

    /** Forgets the playback position kept for a video that no longer exists. */
    public static void onVideoRemoved(Context context, String url) {
        progressPrefs(context).edit().remove(url).apply();
    }

    static void saveProgress(Context context, String url, int position) {
        progressPrefs(context).edit().putInt(url, position).apply();
    }

    static int getSavedProgress(Context context, String url) {
        return progressPrefs(context).getInt(url, 0);
    }

    private static SharedPreferences progressPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE);
    }
}
