/*
 * Formats a microsecond duration as whole minutes and seconds.
 */
package screen.recorder.sdk.utils;

import java.util.Locale;

public class TimeFormatter {
    /** "mm:ss" from microseconds. */
    public static String formatTime(long us) {
        // Negative input clamps to 00:00 and minutes do not wrap, so 3,725,000,000 us gives 62:05.
        long seconds = Math.max(0, us) / 1000000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
