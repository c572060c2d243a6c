package screen.recorder.utils;

import android.content.Context;
import android.text.TextUtils;

import screen.recorder.common.util.PrefUtils;

/**
 * Preference rules shared by the recording entry points.
 */
public final class Preferences {

    private static final String KEY_PARAMETER_SETTING_DATE = "pref_parameter_setting_show_date";

    private Preferences() {
    }

    /**
     * The "day once" resolution screen: true on the first check of a day, false for the rest of
     * that day (the check records today's date).
     */
    public static boolean shouldShowParameterSetting(Context context) {
        String today = AppUtils.getCurrentDate();
        String last = (String) PrefUtils.get(context, KEY_PARAMETER_SETTING_DATE, "");
        if (TextUtils.equals(today, last)) {
            return false;
        }
        PrefUtils.put(context, KEY_PARAMETER_SETTING_DATE, today);
        return true;
    }
}
