/*
 * Limits how often native ads load for one ad unit. It keeps a load count and a last load time for
 * each demand key in a string map, which is persisted to SharedPreferences under the ad unit id.
 * prepareLoadAd reads that map and adds a source's classes to the builder's exclude set when the
 * source is still inside its minimum interval or has reached its daily maximum. recordLoad raises
 * the count and stamps the time after a load, and saveData writes the map back. Counts reset once
 * their stored time falls before the start of the current day.
 */
package com.mopub.common;

import android.content.SharedPreferences;

import com.ixbenex.common.AppUtils;
import com.ixbenex.common.MavlSpUtil;
import com.mopub.nativeads.MoPubNativeAd;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 针对每个广告位控制原生广告加载频次的策略
 */
public class AdPolicy {


    /**
     * Separates stored entries from each other, and class names within a relative-classes string.
     */
    private static final String TYPE_SPLIT = ",";
    /**
     * Separates the key from the value inside one stored entry.
     */
    private static final String VALUE_SPLIT = ":";

    private final String mAdId;
    /**
     * Minimum gap between loads in milliseconds, compared with System.currentTimeMillis; the four
     * types match ADTYPE_ARRAYS index 0 to 3 in N, B, I, R order, and 0 or less turns the check
     * off.
     */
    private int mNMinInterval = 0;
    private int mBMinInterval = 0;
    private int mIMinInterval = 0;
    private int mRMinInterval = 0;

    /**
     * Daily load cap per type, with the same index order as the intervals.
     */
    private int mNMaxCount = 0;
    private int mBMaxCount = 0;
    private int mIMaxCount = 0;
    private int mRMaxCount = 0;

    /**
     * In-memory copy of the stored entries, keyed by type plus a count or time suffix with decimal
     * string values; changes reach storage only through saveData.
     */
    private Map<String,String> mSaveContentMap = new HashMap<String,String>(15);
    /**
     * Held weakly, so once the preferences are collected, prepareLoadAd, recordLoad and saveData
     * do nothing.
     */
    private WeakReference<SharedPreferences> mWeakReference;

    public AdPolicy(String adUnitId) {
        this(adUnitId,true);
    }

    /**
     * With bindSp false the reference stays null, so setSp must be called before prepareLoadAd,
     * recordLoad or saveData, which all dereference it.
     */
    public AdPolicy(String adUnitId,boolean bindSp) {
        mAdId = adUnitId;
        if (bindSp) {
            mWeakReference = new WeakReference<SharedPreferences>(MavlSpUtil.getInstance().getSp());
            updateContentMap(mWeakReference.get());
        }
    }

    /**
     * Null or unparsable text yields 0 instead of throwing.
     */
    private int getInt(String s) {
        int res = 0;
        if (s != null) {
            try {
                res = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                //ignore this value
            }
        }
        return res;
    }

    /**
     * Returns the stored count only when the paired time is later than the start of today;
     * otherwise it writes "0" into the map, so a count left from yesterday reads as 0.
     */
    private int getLoadCacheCount(SharedPreferences sp,String key) {
        long time = getLoadCacheTime(sp, getTimeKeyByCountKey(key));
        int loadCacheCount = 0;
        if (time > AppUtils.getStartTimeInMillisOfDay()) {
            String s = mSaveContentMap.get(key);
            // On a missing key, reload from storage once before falling back to 0.
            if (s == null) {
                updateContentMap(sp);
                s = mSaveContentMap.get(key);
            }

            if (s != null) {
                loadCacheCount = getInt(s);
            }
        } else {
            mSaveContentMap.put(key, "0");
        }
        return loadCacheCount;
    }

    /**
     * A missing or unparsable time yields 0, which lets interval checks pass and makes the count
     * read reset.
     */
    private long getLoadCacheTime(SharedPreferences sp,String key) {
        String value = mSaveContentMap.get(key);
        if (value == null) {
            updateContentMap(sp);
            value = mSaveContentMap.get(key);
        }
        long loadCacheTime = 0;
        if (value != null) {
            loadCacheTime = getLong(value);
        }
        return loadCacheTime;
    }

    private String getLoadCountKey(String type) {
        return new StringBuilder(type).append(DemandSourceParser.getCountEx()).toString();
    }

    private String getLoadTimeKey(String type) {
        return new StringBuilder(type).append(DemandSourceParser.getTimeEx()).toString();
    }

    /**
     * Same as getInt for long values: null or bad input yields 0.
     */
    private long getLong(String s) {
        long res = 0;
        if (s != null) {
            try {
                res = Long.parseLong(s);
            } catch (NumberFormatException e) {
                //ignore this value
            }
        }
        return res;
    }

    /**
     * Drops the last character of the count key and appends the time suffix; for example "Ab"
     * becomes "A" followed by getTimeEx().
     */
    private String getTimeKeyByCountKey(String countKey) {
        return countKey.substring(0,countKey.length() - 1) + DemandSourceParser.getTimeEx();
    }

    /**
     * Trims the whole string and then splits on commas, so individual names keep their own spaces;
     * null gives an empty set.
     */
    private Set<String> parseClasses(String classes) {
        Set<String> excludeSet = new HashSet<String>(8);
        if (classes != null) {
            String[] split = classes.trim().split(TYPE_SPLIT);
            Collections.addAll(excludeSet,split);
        }
        return excludeSet;
    }

    /**
     * 计算load次数,根据规则生成exclude field
     */
    private void prepareCount(SharedPreferences sp, MoPubNativeAd.Builder builder) {
        Set<String> strings = mSaveContentMap.keySet();
        // Only count keys are checked, and keys containing ADSOURCE_ARRAY[2] are skipped; the type
        // is taken from the first ADTYPE_ARRAYS element the key contains, so only one branch
        // applies per key.
        for (String s : strings) {
            if (s.endsWith(DemandSourceParser.getCountEx()) && !s.contains(DemandSourceParser.ADSOURCE_ARRAY[2])) {
                int loadCacheCount = getLoadCacheCount(sp, s);
                if (s.contains(DemandSourceParser.ADTYPE_ARRAYS[0])) {
                    // A limit of 0 or less turns the check off. With a maximum of 3 the classes
                    // are excluded once the stored count reaches 3.
                    if (mNMaxCount > 0 && loadCacheCount >= mNMaxCount) {
                        Set<String> excludeSet = parseClasses(DemandSourceParser.getRelativeClasses(s));
                        builder.addExcludeClass(excludeSet);
                    }
                } else if (s.contains(DemandSourceParser.ADTYPE_ARRAYS[1])) {
                    if (mBMaxCount > 0 && loadCacheCount >= mBMaxCount) {
                        Set<String> excludeSet = parseClasses(DemandSourceParser.getRelativeClasses(s));
                        builder.addExcludeClass(excludeSet);
                    }
                } else if (s.contains(DemandSourceParser.ADTYPE_ARRAYS[2])) {
                    if (mIMaxCount > 0 && loadCacheCount >= mIMaxCount) {
                        Set<String> excludeSet = parseClasses(DemandSourceParser.getRelativeClasses(s));
                        builder.addExcludeClass(excludeSet);
                    }
                } else if (s.contains(DemandSourceParser.ADTYPE_ARRAYS[3])) {
                    if (mRMaxCount > 0 && loadCacheCount >= mRMaxCount) {
                        Set<String> excludeSet = parseClasses(DemandSourceParser.getRelativeClasses(s));
                        builder.addExcludeClass(excludeSet);
                    }
                }
            }
        }
    }

    /**
     * Excludes a source while less than its type's interval has passed since its stored time. For
     * example, with an interval of 30000 and a last load 10000 ms ago, 10000 < 30000, so the
     * source is excluded; a missing time counts as 0, so nothing is excluded.
     */
    private void preparePacing(SharedPreferences sp,MoPubNativeAd.Builder builder) {
        Set<String> strings = mSaveContentMap.keySet();
        long curTime = System.currentTimeMillis();
        for (String s : strings) {
            if (s.endsWith(DemandSourceParser.getTimeEx()) && !s.contains(DemandSourceParser.ADSOURCE_ARRAY[2])) {
                long loadCacheTime = getLoadCacheTime(sp,s);
                if (s.contains(DemandSourceParser.ADTYPE_ARRAYS[0])) {
                    if (mNMinInterval > 0 && curTime - loadCacheTime < mNMinInterval) {
                        Set<String> excludeSet = parseClasses(DemandSourceParser.getRelativeClasses(s));
                        builder.addExcludeClass(excludeSet);
                    }
                } else if (s.contains(DemandSourceParser.ADTYPE_ARRAYS[1])) {
                    if (mBMinInterval > 0 && curTime - loadCacheTime < mBMinInterval) {
                        Set<String> excludeSet = parseClasses(DemandSourceParser.getRelativeClasses(s));
                        builder.addExcludeClass(excludeSet);
                    }
                } else if (s.contains(DemandSourceParser.ADTYPE_ARRAYS[2])) {
                    if (mIMinInterval > 0 && curTime - loadCacheTime < mIMinInterval) {
                        Set<String> excludeSet = parseClasses(DemandSourceParser.getRelativeClasses(s));
                        builder.addExcludeClass(excludeSet);
                    }
                } else if (s.contains(DemandSourceParser.ADTYPE_ARRAYS[3])) {
                    if (mRMinInterval > 0 && curTime - loadCacheTime < mRMinInterval) {
                        Set<String> excludeSet = parseClasses(DemandSourceParser.getRelativeClasses(s));
                        builder.addExcludeClass(excludeSet);
                    }
                }
            }
        }
    }

    /**
     * Reads the count through the day-reset check, so the first load of a new day stores 1.
     */
    private void recordLoadCount(SharedPreferences sp, String key) {
        String loadCountKey = getLoadCountKey(key);
        int loadCacheCount = getLoadCacheCount(sp,loadCountKey);
        mSaveContentMap.put(loadCountKey,String.valueOf(++loadCacheCount));
    }

    private void recordLoadTime(String key) {
        long curTime = System.currentTimeMillis();
        String loadTimeKey = getLoadTimeKey(key);
        mSaveContentMap.put(loadTimeKey,String.valueOf(curTime));
    }

    /**
     * Merges stored entries into the map and overwrites in-memory values with the same key. Pieces
     * that do not split into exactly two parts on a colon are skipped, and Java's split drops the
     * empty piece left by saveData's trailing comma.
     */
    private void updateContentMap(SharedPreferences sp) {
        String res = sp.getString(mAdId, "");
        if (res != null) {
            String[] entry = res.split(TYPE_SPLIT);
            for (String sEntry : entry) {
                String[] split = sEntry.trim().split(VALUE_SPLIT);
                if (split.length == 2) {
                    mSaveContentMap.put(split[0],split[1]);
                }
            }
        }
    }

    public int getBMaxCount() {
        return mBMaxCount;
    }

    public int getBMinInterval() {
        return mBMinInterval;
    }

    public int getIMaxCount() {
        return mIMaxCount;
    }

    public int getIMinInterval() {
        return mIMinInterval;
    }

    public int getNMaxCount() {
        return mNMaxCount;
    }

    public int getNMinInterval() {
        return mNMinInterval;
    }

    public int getRMaxCount() {
        return mRMaxCount;
    }

    public int getRMinInterval() {
        return mRMinInterval;
    }

    /**
     * Pacing runs before counting, and each only adds classes to the builder's exclusions.
     */
    public void prepareLoadAd(MoPubNativeAd.Builder builder) {
        SharedPreferences sp = mWeakReference.get();
        if (sp != null) {
            preparePacing(sp,builder);
            prepareCount(sp,builder);
        }
    }

    /**
     * The count is recorded before the time because the count read compares the old timestamp with
     * the start of today; stamping first would keep yesterday's count alive.
     */
    public void recordLoad(String type) {
        SharedPreferences sp = mWeakReference.get();
        if (sp != null) {
            recordLoadCount(sp,type);
            recordLoadTime(type);
        }
    }

    /**
     * Writes each entry as key:value followed by a comma under the ad unit id, using apply, so the
     * write is asynchronous; an empty map leaves storage untouched.
     */
    public void saveData() {
        SharedPreferences sp = mWeakReference.get();
        if (sp != null) {
            if (mSaveContentMap.size() == 0) {
                return ;
            }
            SharedPreferences.Editor edit = sp.edit();
            StringBuilder content = new StringBuilder();
            for (String key : mSaveContentMap.keySet()) {
                content.append(key).append(VALUE_SPLIT).append(mSaveContentMap.get(key)).append(TYPE_SPLIT);
            }
            edit.putString(mAdId,content.toString()).apply();
        }
    }

    public void setBMaxCount(int BMaxCount) {
        mBMaxCount = BMaxCount;
    }

    public void setBMinInterval(int BMinInterval) {
        mBMinInterval = BMinInterval;
    }

    public void setIMaxCount(int IMaxCount) {
        mIMaxCount = IMaxCount;
    }

    public void setIMinInterval(int IMinInterval) {
        mIMinInterval = IMinInterval;
    }

    public void setNMaxCount(int NMaxCount) {
        mNMaxCount = NMaxCount;
    }

    public void setNMinInterval(int NMinInterval) {
        mNMinInterval = NMinInterval;
    }

    public void setRMaxCount(int RMaxCount) {
        mRMaxCount = RMaxCount;
    }

    public void setRMinInterval(int RMinInterval) {
        mRMinInterval = RMinInterval;
    }

    /**
     * Rebinds to the given preferences and merges their entries into the current map without
     * clearing it.
     */
    public void setSp(SharedPreferences sp) {
        mWeakReference = new WeakReference<SharedPreferences>(sp);
        updateContentMap(mWeakReference.get());
    }

    @Override
    public String toString() {
        return "AdPolicy{" +
                "mAdId='" + mAdId + '\'' +
                ", mNMinInterval=" + mNMinInterval +
                ", mBMinInterval=" + mBMinInterval +
                ", mIMinInterval=" + mIMinInterval +
                ", mRMinInterval=" + mRMinInterval +
                ", mNMaxCount=" + mNMaxCount +
                ", mBMaxCount=" + mBMaxCount +
                ", mIMaxCount=" + mIMaxCount +
                ", mRMaxCount=" + mRMaxCount +
                ", mSaveContentMap=" + mSaveContentMap +
                ", mWeakReference=" + mWeakReference +
                '}';
    }
}
