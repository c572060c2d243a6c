/*
 * Tracks load counts and last-load times for each source and ad type, so filterAdLimitation can
 * refuse loads that come too soon or too often. It also logs tier click and impression events.
 * State lives in a singleton: mSaveContentMap holds pending string values keyed by source+type
 * plus "t" or "c", read through from SharedPreferences held by a weak reference. recordTierLoad
 * changes only the map; values reach SharedPreferences when onTierLoaded or onTierLoadFailed calls
 * saveData. A count resets on a new day, judged by comparing the stored load time with
 * AppUtils.getStartTimeInMillisOfDay().
 */
package com.mopub.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixbenex.common.AppUtils;
import com.ixbenex.common.EventLogger;
import com.ixbenex.common.MavlLog;
import com.ixbenex.common.MavlSdkManager;
import com.ixbenex.common.MavlSpUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TierLoadHelper {

    private final static  String        TAG               = "TierLoadHelper";

    private static final String BUNDLE_TYPE = "stype";
    private static final String BUNDLE_SOURCE_ID = "sid";

    private static final String EVENT_CLICK = "ad_click_unit";
    private static final String EVENT_IMPRESSION = "ad_impression_unit";

    private static final String STR_SRC = "/";
    private static final String STR_TARGET = ":";

    private static final int ONE_SECOND = 1000;
    private static final int ONE_MIN  = 60 * 1000;
    private static final int ONE_HOUR = 60 * ONE_MIN;
    private static final int ONE_DAY  = 24 * ONE_HOUR;

    /**
     * Short type codes appended to a source name to form keys, e.g. "fan" + "i" gives "fani".
     */
    public static final String[] ADTYPE = {"n", "b", "i", "r"};

    /**
     * Index 0 is the time suffix and index 1 the count suffix; getTimeKeyByCountKey relies on each
     * being one character.
     */
    private static final String[]                       CONFIG_EX         = {"t", "c"};

    private static final String[] MOPUB_CLASS = {
            "com.mopub.nativeads.MoPubCustomEventNative",
            "com.mopub.nativeads.MoPubCustomEventVideoNative",
            "com.mopub.mobileads.HtmlBanner",
            "com.mopub.mobileads.HtmlInterstitial",
            "com.mopub.mobileads.VastVideoInterstitial",
            "com.mopub.mobileads.RewardedVastVideoInterstitial",
            "com.mopub.mraid.MraidBanner",
            "com.mopub.mraid.MraidInterstitial"};

    /**
     * Once the SharedPreferences object is collected, reads use the map alone and saveData writes
     * nothing.
     */
    private WeakReference<SharedPreferences>             mWeakReference;
    /**
     * Pending values keyed by full time or count key. saveData does not clear it, so entries stay
     * as the in-memory cache and are written again on every save.
     */
    private Map<String, String>                         mSaveContentMap      = new HashMap<String, String>(15);

    /**
     * The key is source + adType, e.g. "mopub" + "n" gives "mopubn". The count is recorded before
     * the time, since its daily reset reads the previous load's time.
     */
    public static void recordTierLoad(String source, String adType) {
        TierLoadHelper instance = getInstance();
        if (instance != null) {
            instance.recordLoadCount(buildSourceKey(source, adType));
            instance.recordLoadTime(buildSourceKey(source, adType));
        }
    }

    /**
     * Null and empty ids come back unchanged; otherwise every '/' becomes ':', e.g. "a/b/c" gives
     * "a:b:c".
     */
    private static String replaceString(String source) {
        if (!isEmpty(source)) {
            if (!source.contains(STR_SRC)) {
                return source;
            }
            source = source.replace(STR_SRC, STR_TARGET);
        }
        return source;
    }

    public static void onTierClick(String tierId, String adType) {
        // Any exception, including from the context lookup or EventLogger, is caught and logged as
        // a warning, so this never throws to the caller.
        try {
            MavlLog.v("onTierClick " +" tierId " + tierId + " type " +adType);
            Context context = MavlSdkManager.getInstance().getContext();
            Map<String, String> map = new HashMap<>();
            map.put(BUNDLE_SOURCE_ID, replaceString(tierId));
            map.put(BUNDLE_TYPE, adType);
            EventLogger.logEvent(context, EVENT_CLICK, map);
        } catch (Exception ex) {
            Log.w(TAG , " onTierClick " + ex.getMessage());
        }
    }

    /**
     * Builds the same event map as onTierClick but logs it under ad_impression_unit.
     */
    public static void onTierImpression(String tierId, String adType) {
        try {
            MavlLog.v("onTierImpression " +" tierId " + tierId + " type " +adType);
            Context context = MavlSdkManager.getInstance().getContext();

            Map<String, String> map = new HashMap<>();
            map.put(BUNDLE_SOURCE_ID, replaceString(tierId));
            map.put(BUNDLE_TYPE, adType);
            EventLogger.logEvent(context, EVENT_IMPRESSION, map);
        } catch (Exception ex) {
            Log.w(TAG , " onTierImpression " + ex.getMessage());
        }
    }

    /**
     * Keys are tried in the order placement_id, adUnitID, adunit, and the first one present wins
     * even if its value is null; a null map or no matching key gives "".
     */
    public static String getDemandAdId(Map<String, String> map){
        if (map != null){
            for (String key : S_AD_ID_KEYS){
                if (map.containsKey(key)){
                    return map.get(key);
                }
            }
        }
        return "";
    }

    private static final String   ADUNIT_ID_KEY     = "adUnitID";
    private static final String PLACEMENT_ID_KEY  = "placement_id";
    private static final String KEY_EXTRA_AD_UNIT_ID = "adunit";
    /**
     * the account of ad'id
     */
    private static final String[] S_AD_ID_KEYS      = new String[] {"placement_id", ADUNIT_ID_KEY, KEY_EXTRA_AD_UNIT_ID};

    /**
     * Holder class: s_value is created when getInstance first touches SingletonHelp, so the
     * instance is built lazily and once.
     */
    private static class SingletonHelp {

        static TierLoadHelper s_value = new TierLoadHelper();
    }

    public static TierLoadHelper getInstance() {
        return SingletonHelp.s_value;
    }

    TierLoadHelper() {
        this(true);
    }

    /**
     * With init true, as the no-argument constructor passes, the preferences are taken from
     * MavlSpUtil at construction.
     */
    TierLoadHelper(boolean init) {
        if (init) {
            mWeakReference = new WeakReference<SharedPreferences>(MavlSpUtil.getInstance().getSp());
        }
    }

    private static String buildSourceKey(String adsName, String adType) {
        StringBuilder builder = new StringBuilder(adsName);
        return builder.append(adType).toString();
    }

    /**
     * Null or non-numeric text such as "abc" or "1.5" gives 0; getLong follows the same rule.
     */
    private static int getInt(String value) {
        int result = 0;
        if (value != null) {
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                //ignore
            }
        }
        return result;
    }

    private static long getLong(String value) {
        long result = 0L;
        if (value != null) {
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException ex) {
                //ignore
            }
        }
        return result;
    }

    private static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    private static String getLoadTimeKey(final String key) {
        return new StringBuilder(key).append(CONFIG_EX[0]).toString();
    }

    private static String getLoadCountKey(final String key) {
        return new StringBuilder(key).append(CONFIG_EX[1]).toString();
    }

    /**
     * Drops the last character (the count suffix) and appends the time suffix, so "mopubnc"
     * becomes "mopubnt"; the key must be non-empty.
     */
    private static String getTimeKeyByCountKey(String countKey) {
        return countKey.substring(0, countKey.length() - 1) + CONFIG_EX[0];
    }

    /**
     * Writes every pending entry in one apply(), which commits asynchronously; an empty map or
     * collected preferences writes nothing.
     */
    private void saveData() {
        final SharedPreferences spf = this.mWeakReference.get();
        if (spf == null) {
            return;
        }
        if (this.mSaveContentMap.size() == 0) {
            return;
        }
        final SharedPreferences.Editor editor = spf.edit();
        for (String key : this.mSaveContentMap.keySet()) {
            editor.putString(key, this.mSaveContentMap.get(key));
        }
        editor.apply();
    }

    /**
     * A pending in-memory value is newer than the stored one; a non-empty stored value is read
     * only when none is pending. A missing or unparsable time gives 0.
     */
    private long getLoadCacheTime(final String cacheKey) {
        final SharedPreferences spf = this.mWeakReference.get();
        if (spf != null) {
            final String spfValue = spf.getString(cacheKey, "");
            // The stored value is copied into the map only once; after that, reads return the map
            // value even if the stored one changes.
            if (!isEmpty(spfValue) && !this.mSaveContentMap.containsKey(cacheKey)) {
                this.mSaveContentMap.put(cacheKey, spfValue);
            }
        }
        String result = this.mSaveContentMap.get(cacheKey);
        if (result == null) {
            result = this.mSaveContentMap.get(cacheKey);
        }
        if (result != null) {
            return getLong(result);
        }
        return 0L;
    }

    /**
     * Returns the stored count only while the last load time is later than the start of today;
     * otherwise it puts "0" in the map and returns 0. A missing time reads as 0, so a first load
     * is also treated as a new day. Example: a load yesterday with "5" stored gives 0, and
     * recordLoadCount then stores "1".
     */
    private int getLoadCacheCount(final String cacheKey) {
        long timeLimit = getLoadCacheTime(getTimeKeyByCountKey(cacheKey));
        if (timeLimit > AppUtils.getStartTimeInMillisOfDay()) {
            final SharedPreferences spf = this.mWeakReference.get();
            if (spf != null) {
                final String spfValue = spf.getString(cacheKey, "");
                if (!isEmpty(spfValue) && !this.mSaveContentMap.containsKey(cacheKey)) {
                    this.mSaveContentMap.put(cacheKey, spfValue);
                }
            }
            String result = this.mSaveContentMap.get(cacheKey);
            if (result == null) {
                result = this.mSaveContentMap.get(cacheKey);
            }
            if (result != null) {
                return getInt(result);
            }
        } else { //it's in new day.
            this.mSaveContentMap.put(cacheKey, "0");
        }
        return 0;
    }

    private void recordLoadTime(final String sourceKey) {
        // Stored as decimal milliseconds since the epoch, which getLong parses back.
        final long curTime = System.currentTimeMillis();
        this.mSaveContentMap.put(getLoadTimeKey(sourceKey), String.valueOf(curTime));
    }

    private void recordLoadCount(final String sourceKey) {
        final String cacheKey = getLoadCountKey(sourceKey);
        // Reading the count may first reset it to 0 for a new day; this then adds one.
        final int cacheCount = getLoadCacheCount(cacheKey);
        this.mSaveContentMap.put(cacheKey, String.valueOf(cacheCount + 1));
    }

    /**
     * @param intLimitCount  count limit
     * @param intLimitTime   time limit value
     * @param intLimitTimeId must be non-null for the time limit to apply
     * @return true if you can load else false
     */
    public static boolean filterAdLimitation(String adName, String adType, final Object intLimitCount,
            final Object intLimitTime, final Object intLimitTimeId) {
        // Both checks start as passing, so a null limit never blocks a load.
        boolean timeValue = true, intValue = true;
        final TierLoadHelper instance = getInstance();
        if (instance != null) {
            if (intLimitTime != null && intLimitTimeId != null) {
                // Limits arrive as Objects and go through String.valueOf and parsing, so
                // non-numeric values become 0.
                final int timeID = getInt(String.valueOf(intLimitTimeId));
                int timeLimit = getInt(String.valueOf(intLimitTime));
                timeLimit = getInterval(timeID, timeLimit);
                // An unknown timeID or a non-positive interval skips the time check. Example:
                // timeID 2 with limit 4 gives 3,600,000 / 4 = 900,000 ms, so a load passes only
                // when more than 15 minutes have gone by since the recorded load.
                if (timeLimit > 0) {
                    final long lastLoadTime =
                            instance.getLoadCacheTime(getLoadTimeKey(buildSourceKey(adName, adType)));
                    timeValue = System.currentTimeMillis() - lastLoadTime > timeLimit;
                }
            }
            // Runs only when the time check passed. A count equal to the limit still passes: limit
            // 3 with count 3 returns true.
            if (intLimitCount != null && timeValue) {
                final int countLimit = getInt(String.valueOf(intLimitCount));
                final int loadCount =
                        instance.getLoadCacheCount(getLoadCountKey(buildSourceKey(adName, adType)));
                intValue = loadCount <= countLimit;
            }
        }
        return timeValue && intValue;
    }

    /**
     * Divides one minute, hour or day by timeLimit to get the minimum gap between loads in ms.
     * Integer division truncates, e.g. 60,000 / 7 = 8,571. Any other timeID returns 0.
     */
    private static int getInterval(final int timeID, final int timeLimit) {
        int result = 0;
        switch (timeID) {
            case 1: //  ONE_MIN
                result = ONE_MIN;
                break;
            case 2: //ONE_HOUR
                result = ONE_HOUR;
                break;
            case 3: //ONE_DAY
                result = ONE_DAY;
                break;
            default:
                break;
        }
        if (result <= 0) {
            return 0;
        }
        return result / timeLimit;
    }

    /**
     * 根据对应的广告源或者实际请求的广告源判断是否是moPub source
     * */
    public static boolean isMopubSource(String className) {
        // Exact, case-sensitive match against MOPUB_CLASS; null or any other name gives false.
        for (String mopubClass : MOPUB_CLASS) {
            if (mopubClass.equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * persist the cached load data after a tier load failure
     */
    public static void onTierLoadFailed(String demand, String adType) {
        final TierLoadHelper instance = getInstance();
        if (instance != null) {
            // saveData writes every pending entry for all sources and types, not only this
            // demand's.
            instance.saveData();
        }
    }

    /**
     * persist the cached load data after a tier load success
     */
    public static void onTierLoaded(String demand, String adType) {
        final TierLoadHelper instance = getInstance();
        if (instance != null) {
            // Same write as onTierLoadFailed: all pending entries are persisted.
            instance.saveData();
        }
    }

}
