/*
 * Reads and writes the default SharedPreferences through Object-typed helpers. Each helper picks
 * the typed getter or setter by the runtime class of the default or the value. Every write is
 * committed with apply, which updates memory at once and writes to disk in the background.
 */
package screen.recorder.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default SharedPreferences (the store VersionChecker writes too). Reads return the type of
 * the default value; writes keep the type of the value. get/getPref/getValue and put/putPref/putValue
 * are the same store under the names the callers use.
 */
public final class PrefUtils {

    private PrefUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Object get(Context context, String key, Object def) {
        SharedPreferences sp = prefs(context);
        // If a value of another type is stored under the same key, the typed getter throws
        // ClassCastException, as SharedPreferences does.
        if (def instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) def);
        } else if (def instanceof Integer) {
            return sp.getInt(key, (Integer) def);
        } else if (def instanceof Long) {
            return sp.getLong(key, (Long) def);
        } else if (def instanceof Float) {
            return sp.getFloat(key, (Float) def);
        } else if (def instanceof String) {
            return sp.getString(key, (String) def);
        }
        // A null or untyped default skips the typed getters and returns whatever is stored, of any
        // type, or the default when the key is absent.
        Object value = sp.getAll().get(key);
        return value != null ? value : def;
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            // Anything else, such as a Double, is saved as its toString text, so reading it back
            // needs a String default.
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public static Object getPref(Context context, String key, Object def) {
        return get(context, key, def);
    }

    public static void putPref(Context context, String key, Object value) {
        put(context, key, value);
    }

    public static Object getValue(Context context, String key, Object def) {
        return get(context, key, def);
    }

    public static void putValue(Context context, String key, Object value) {
        put(context, key, value);
    }

    /**
     * Autoboxed to Integer, so put takes its putInt branch.
     */
    public static void putInt(Context context, String key, int value) {
        put(context, key, value);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        put(context, key, value);
    }
}
