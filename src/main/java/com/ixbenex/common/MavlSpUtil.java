/*
 * Stores and reads simple values in one private SharedPreferences file for the SDK, held by a
 * lazily created singleton. The constructor takes the context from MavlSdkManager once and keeps
 * the preferences behind a WeakReference. Each method reads that reference first and becomes a
 * no-op, or returns null or false, when the reference is empty. The typed get and put methods
 * choose the SharedPreferences accessor from the runtime type of the value passed in.
 */
package com.ixbenex.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

public class MavlSpUtil {

    private static final String MAVL_SP_FILE = "base_sp_file";

    /**
     * The context is read only here, when the holder builds the singleton, so
     * MavlSdkManager.initialize(Context) must run before the first getInstance call. Otherwise
     * this field is never assigned.
     */
    MavlSpUtil() {
        Context context = MavlSdkManager.getInstance().getContext();
        if (context != null) {
            mSharedPreferences = new WeakReference<SharedPreferences>(context.getSharedPreferences(MAVL_SP_FILE, Context.MODE_PRIVATE));
        }
    }

    public static final MavlSpUtil getInstance() {
        return MavlSpUtilHolder.INSTANCE;
    }

    private static class MavlSpUtilHolder {
        private static final MavlSpUtil INSTANCE = new MavlSpUtil();
    }

    /**
     * Once the referent is cleared, the methods below stop reading or writing, and nothing fetches
     * the preferences again.
     */
    private WeakReference<SharedPreferences> mSharedPreferences;

    public void clear() {
        SharedPreferences preferences = mSharedPreferences.get();
        if (preferences == null) {
            return;
        }
        preferences.edit().clear().apply();
    }

    public boolean contains(String key) {
        SharedPreferences preferences = mSharedPreferences.get();
        if (preferences != null) {
            return preferences.contains(key);
        }
        return false;
    }

    /**
     * The runtime type of defaultValue picks the accessor: get("count", 0) reads an int and
     * get("name", "") reads a String. A null default or any other type returns null without
     * reading.
     */
    public Object get(String key, Object defaultValue) {
        SharedPreferences preferences = mSharedPreferences.get();
        if (preferences == null) {
            return null;
        }
        if (defaultValue instanceof String) {
            return preferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return preferences.getInt(key, ((Integer) defaultValue).intValue());
        } else if (defaultValue instanceof Boolean) {
            return preferences.getBoolean(key, ((Boolean) defaultValue).booleanValue());
        } else if (defaultValue instanceof Float) {
            return preferences.getFloat(key, ((Float) defaultValue).floatValue());
        } else if (defaultValue instanceof Long) {
            return preferences.getLong(key, ((Long) defaultValue).longValue());
        } else if (defaultValue instanceof Set) {
            // getStringSet expects a Set of Strings, and the raw cast does not check element
            // types.
            return preferences.getStringSet(key, (Set) defaultValue);
        }
        return null;
    }

    public Map<String, ?> getAll() {
        SharedPreferences preferences = mSharedPreferences.get();
        if (preferences == null) {
            return null;
        }
        return preferences.getAll();
    }

    /**
     * It returns null when the reference has been cleared; otherwise it returns the live
     * preferences object.
     */
    public SharedPreferences getSp() {
        SharedPreferences preferences = mSharedPreferences.get();
        if (preferences == null) {
            return null;
        }
        return preferences;
    }

    /**
     * Values of other types, and null, are dropped without writing anything.
     */
    public void put(String key, Object value) {
        SharedPreferences preferences = mSharedPreferences.get();
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, ((Integer) value).intValue());
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) value).booleanValue());
        } else if (value instanceof Float) {
            editor.putFloat(key, ((Float) value).floatValue());
        } else if (value instanceof Long) {
            editor.putLong(key, ((Long) value).longValue());
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set) value);
        } else
            return;
        // apply updates the in-memory values at once and writes the file asynchronously, so no
        // write error reaches the caller.
        editor.apply();
    }

    public void remove(String key) {
        SharedPreferences preferences = mSharedPreferences.get();
        if (preferences == null) {
            return;
        }
        preferences.edit().remove(key).apply();
    }
}
