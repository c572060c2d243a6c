/*
 * Typed getters over the loosely typed extras map of an ad slot, one per option key. Each goes
 * through get, so a null map behaves like an empty one, and a value of the wrong type falls back
 * to the same default as an absent key.
 */
package com.ixbenex.ads;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reads the per-slot extras of an AdItemConfig. A null map or an absent key gives null, 0 or false.
 */
class ConfigParseHelper {
    static final String KEY_EXCLUDE_CLASS = "exclude_class";
    static final String KEY_SOCIAL_VIEW_ID = "social_view_id";
    static final String KEY_RATE_VIEW_ID = "rate_view_id";
    static final String KEY_ACTION_VIEW_ID = "action_view_id";
    static final String KEY_GOOGLE_TEST_ID = "google_test_id";
    static final String KEY_SYNC_LOAD_IMAGE = "sync_load_image";
    static final String KEY_KEYWORDS = "keywords";
    static final String KEY_USER_DATA = "user_data";

    private static Object get(Map<String, Object> extras, String key) {
        return extras == null ? null : extras.get(key);
    }

    /**
     * Any Collection is accepted and each element is stored through String.valueOf, so duplicates
     * collapse and a null element becomes the text null; any other value, an array included, gives
     * null rather than an empty set.
     */
    static Set<String> getExcludeClassList(Map<String, Object> extras) {
        Object value = get(extras, KEY_EXCLUDE_CLASS);
        if (value instanceof Collection) {
            Set<String> classes = new HashSet<>();
            for (Object name : (Collection<?>) value) {
                classes.add(String.valueOf(name));
            }
            return classes;
        }
        return null;
    }

    private static int getInt(Map<String, Object> extras, String key) {
        Object value = get(extras, key);
        // Only Number values count, and intValue truncates, so 3.9 gives 3 while the string 5
        // gives 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static String getString(Map<String, Object> extras, String key) {
        Object value = get(extras, key);
        // Non-string values are converted, so a Boolean true comes back as the text true.
        return value == null ? null : String.valueOf(value);
    }

    static int getSocialViewId(Map<String, Object> extras) {
        return getInt(extras, KEY_SOCIAL_VIEW_ID);
    }

    static int getRateViewId(Map<String, Object> extras) {
        return getInt(extras, KEY_RATE_VIEW_ID);
    }

    static int getActionViewId(Map<String, Object> extras) {
        return getInt(extras, KEY_ACTION_VIEW_ID);
    }

    static String getGoogleTestId(Map<String, Object> extras) {
        return getString(extras, KEY_GOOGLE_TEST_ID);
    }

    static boolean getSyncLoadImage(Map<String, Object> extras) {
        // Only a Boolean true counts; the string true or the number 1 gives false.
        return Boolean.TRUE.equals(get(extras, KEY_SYNC_LOAD_IMAGE));
    }

    static String getKeywords(Map<String, Object> extras) {
        return getString(extras, KEY_KEYWORDS);
    }

    static String getUserData(Map<String, Object> extras) {
        return getString(extras, KEY_USER_DATA);
    }
}
