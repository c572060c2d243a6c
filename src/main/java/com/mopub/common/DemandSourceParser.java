/*
 * Builds, when the class loads, a lookup table that maps keys made of demand source, ad type and
 * suffix ("t" or "c") to the adapter class names for that pair. It also maps an adapter class name
 * back to a demand+type string. getDemandName does the reverse mapping with regex patterns and
 * getDemand, giving strings such as "admobbanner". getRelativeClasses reads the table with a full
 * key such as "admobbannert", whose suffix getTimeEx or getCountEx supply. The table is written
 * only from the static block.
 */
package com.mopub.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DemandSourceParser {

    /**
     * extension of config key when record time or count
     */
    private static final String[] CONFIG_EX                = {"t", "c"};
    /**
     * The static block switches on each source's index, and getDemand returns these strings, so
     * reordering changes both the table and getDemandName output.
     */
    public static final  String[] ADSOURCE_ARRAY           = {"admob", "fan", "local", "mopub"};

    /**
     * Each build method pairs ADTYPE_ARRAYS[j] with the j-th class entry, so this order must match
     * the order of those class lists.
     */
    public static final String[] ADTYPE_ARRAYS = {"native", "banner", "full", "rewarded"};

    /**
     * These are regular expressions tested with matches(), so the whole name must match and each
     * '.' matches any character; REWARDED_PATTERN accepts any name beginning with com.mopub.
     */
    private static final String REWARDED_PATTERN    = "com.mopub.*";
    private static final String NATIVE_PATTERN      = "com.mopub.nativeads.*";
    private static final String BANNER_PATTERN      = "com.mopub.mobileads.*Banner";
    private static final String INTERSTITIAL_PATTERN = "com.mopub.*Interstitial";

    /**
     * getDemand looks for these substrings in the lowercased class name: index 0 yields admob and
     * index 1 yields fan.
     */
    private static final String[] ADSOURCE_KEYS = {"google", "facebook"};
    private static final String[] GOOGLE_CLASS  = {
        "com.mopub.nativeads.GoogleNative",
        "com.mopub.mobileads.GooglePlayServicesBanner",
        "com.mopub.mobileads.GooglePlayServicesInterstitial",
        "com.mopub.mobileads.GooglePlayServicesRewardedVideo"};
    /**
     * Five classes for four ad types: buildFanMap joins the first two into one native entry.
     */
    private static final String[] FAN_CLASS     = {
        "com.mopub.nativeads.FacebookNative",
        "com.mopub.nativeads.FacebookNativeBanner",
        "com.mopub.mobileads.FacebookBanner",
        "com.mopub.mobileads.FacebookInterstitial",
        "com.mopub.mobileads.FacebookRewardedVideo"};
    private static final String[] INTERNAL_CLASS = {"com.mopub.nativeads.VideoNative"};
    private static final String[] MOPUB_CLASS   = {
        "com.mopub.nativeads.MoPubCustomEventNative",
        "com.mopub.nativeads.MoPubCustomEventVideoNative",
        "com.mopub.mobileads.HtmlBanner", "com.mopub.mobileads.MraidBanner",
        "com.mopub.mobileads.HtmlInterstitial", "com.mopub.mobileads.MraidInterstitial",
        "com.mopub.mraid.MraidInterstitial", "com.mopub.mraid.VastVideoInterstitial",
        "com.mopub.mraid.RewardedVastVideoInterstitial"};

    /**
     * Holds 26 entries once built: 8 each for admob, fan and mopub (4 types x 2 suffixes) and 2
     * for local, which has only native.
     */
    private static final Map<String, String> s_check_list = new HashMap<String, String>(63);
    static {
        s_check_list.clear();
        // The switch ties each ADSOURCE_ARRAY index to its build method; a new source needs its
        // own case here or it gets no entries.
        for (int i = 0; i < ADSOURCE_ARRAY.length; i++) {
            switch (i) {
                case 0:
                    buildGoogleMap();
                    break;
                case 1:
                    buildFanMap();
                    break;
                case 2:
                    buildInternalMap();
                    break;
                case 3:
                    buildMopubMap();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns null for null or empty input and "" when no pattern applies. Each matching pattern
     * appends demand plus type, so com.mopub.nativeads.FacebookNativeBanner matches native and
     * banner and gives "fannativefanbanner". Example: com.mopub.mobileads.GooglePlayServicesBanner
     * contains "google" and ends in Banner, giving "admobbanner".
     */
    static String getDemandName(String className) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        if (Pattern.compile(NATIVE_PATTERN).matcher(className).matches()) {
            builder.append(getDemand(className)).append(ADTYPE_ARRAYS[0]);
        }
        if (Pattern.compile(BANNER_PATTERN).matcher(className).matches()) {
            builder.append(getDemand(className)).append(ADTYPE_ARRAYS[1]);
        }
        // Names containing "rewarded" are left to the rewarded branch, so
        // com.mopub.mraid.RewardedVastVideoInterstitial gives "mopubrewarded" rather than a full
        // type.
        if (Pattern.compile(INTERSTITIAL_PATTERN).matcher(className).matches()) {
            if (!className.toLowerCase().contains(ADTYPE_ARRAYS[3])) {
                builder.append(getDemand(className)).append(ADTYPE_ARRAYS[2]);
            }
        }
        // This pattern accepts any com.mopub name, so the "rewarded" substring alone decides the
        // type; this also covers names ending in Video, such as FacebookRewardedVideo.
        if (Pattern.compile(REWARDED_PATTERN).matcher(className).matches()) {
            if (className.toLowerCase().contains(ADTYPE_ARRAYS[3])) {
                builder.append(getDemand(className)).append(ADTYPE_ARRAYS[3]);
            }
        }
        return builder.toString();
    }

    /**
     * The key must include a suffix; "fannativet" returns the two Facebook native classes joined
     * by a comma, and an unknown key gives null.
     */
    public static String getRelativeClasses(String key) {
        return s_check_list.get(key);
    }

    /**
     * Checks run in order: google, then facebook, then an exact match on VideoNative. Any other
     * class falls back to "mopub".
     */
    private static String getDemand(String className) {
        String key = className.toLowerCase();
        if (key.contains(ADSOURCE_KEYS[0])) {
            return ADSOURCE_ARRAY[0];
        }
        if (key.contains(ADSOURCE_KEYS[1])) {
            return ADSOURCE_ARRAY[1];
        }
        if (INTERNAL_CLASS[0].equals(className)) {
            return ADSOURCE_ARRAY[2];
        }
        return ADSOURCE_ARRAY[3];
    }

    private static void buildGoogleMap() {
        for (String config : CONFIG_EX) {
            for (int j = 0; j < ADTYPE_ARRAYS.length; j++) {
                // Example: j = 1 with suffix "t" stores key "admobbannert" mapped to
                // GooglePlayServicesBanner.
                s_check_list
                    .put(ADSOURCE_ARRAY[0] + ADTYPE_ARRAYS[j] + config, GOOGLE_CLASS[j]);
            }
        }
    }

    private static void buildFanMap() {
        List<String> unitTypes = new ArrayList<String>(4);
        // The native value is comma-separated, so callers of getRelativeClasses must split on
        // commas.
        unitTypes.add(FAN_CLASS[0] + "," + FAN_CLASS[1]);
        unitTypes.add(FAN_CLASS[2]);
        unitTypes.add(FAN_CLASS[3]);
        unitTypes.add(FAN_CLASS[4]);
        for (String config : CONFIG_EX) {
            for (int j = 0; j < ADTYPE_ARRAYS.length; j++) {
                s_check_list.put(ADSOURCE_ARRAY[1] + ADTYPE_ARRAYS[j] + config, unitTypes.get(j));
            }
        }
        unitTypes.clear();
    }

    private static void buildInternalMap() {
        for (String config : CONFIG_EX) {
            // Only the native type is registered for local, so a key such as "localbannert" finds
            // nothing.
            s_check_list.put(ADSOURCE_ARRAY[2] + ADTYPE_ARRAYS[0] + config, INTERNAL_CLASS[0]);
        }
    }

    private static void buildMopubMap() {
        List<String> unitTypes = new ArrayList<String>(4);
        unitTypes.add(MOPUB_CLASS[0] + "," + MOPUB_CLASS[1]);
        unitTypes.add(MOPUB_CLASS[2] + "," + MOPUB_CLASS[3]);
        unitTypes.add(MOPUB_CLASS[4] + "," + MOPUB_CLASS[5] + "," + MOPUB_CLASS[6] + ","
            + MOPUB_CLASS[7]);
        unitTypes.add(MOPUB_CLASS[8]);
        for (String config : CONFIG_EX) {
            for (int j = 0; j < ADTYPE_ARRAYS.length; j++) {
                s_check_list.put(ADSOURCE_ARRAY[3] + ADTYPE_ARRAYS[j] + config, unitTypes.get(j));
            }
        }
        unitTypes.clear();
    }

    public static String getTimeEx() {
        return CONFIG_EX[0];
    }

    public static String getCountEx() {
        return CONFIG_EX[1];
    }
}
