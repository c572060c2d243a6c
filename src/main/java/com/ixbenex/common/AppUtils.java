/*
 * Two helpers: one reads a value from the app's manifest meta-data, the other finds the start of
 * the current day.
 */
package com.ixbenex.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Calendar;

public class AppUtils {

    /** The application's manifest meta-data value for the key, or null (also for a null context). */
    public static Object loadDefaultsFromMetadata(Context context, String key) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none, so that case also returns null
            // instead of throwing.
            return info.metaData == null ? null : info.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Epoch milliseconds of today's local midnight. */
    public static long getStartTimeInMillisOfDay() {
        // Uses the default time zone, and zeroing the four time fields keeps today's date, so
        // 15:42 becomes 00:00 of the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
