/*
 * Keeps a small cache of loaded MoPub interstitials for one ad unit id and refills it as ads load,
 * fail and are dismissed. replenishCache starts at most one load at a time, guarded by
 * mRequestInFlight, and the shared listener adds each loaded ad to the timestamped set and calls
 * replenishCache again until the set reaches mCacheLimit. Failed loads are retried through the
 * handler with growing delays. dequeueAd hands out the first unexpired cached ad and posts a
 * refill, and destroyAd tears down the pending request, every cached ad and the retry state.
 */
package com.ixbenex.ads;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

class InterstitialAdManager {
    static final int[] RETRY_TIME_ARRAY_MILLISECONDS = {1000, 3000, 5000,
            25000, 60000, 300000};
    private static final int MAXIMUM_RETRY_TIME_MILLISECONDS = 300000;
    private static final String TAG = "InterstitialAdManager";
    private static final boolean DBG = false;
    private static final int CACHE_LIMIT = 1;
    /**
     * One hour, measured against SystemClock.uptimeMillis, which does not advance while the device
     * is in deep sleep.
     */
    private static final int EXPIRATION_TIME_MILLISECONDS = 3600000;
    /**
     * Loaded ads wrapped with their creation time; the concurrent skip-list set lets
     * checkExpiredAd remove entries while iterating without a ConcurrentModificationException.
     */
    private final ConcurrentSkipListSet<TimestampWrapper<MoPubInterstitial>> mInterstitialAdCache;
    private final Handler mReplenishCacheHandler;
    private final Runnable mReplenishCacheRunnable;
    private Context mContext;
    private final MoPubInterstitial.InterstitialAdListener mInterstitialAdListener;
    private AdListener mAdListener;
    /**
     * True from the moment replenishCache starts a load until the listener reports it loaded or
     * failed, or destroyAd resets it, so only one load runs at a time.
     */
    private volatile boolean mRequestInFlight;
    private int mCacheLimit = CACHE_LIMIT;
    private int mCurrentRetries;
    private MoPubInterstitial mInterstitial;
    private final String mAdID;
    private int mSequenceNumber;
    private Map<String, Object> mExtras;
    /**
     * True while a delayed retry is queued on the handler; the runnable clears it, and dequeueAd
     * checks it so it does not post a second refill.
     */
    private boolean mRetryInFlight;

    InterstitialAdManager(Context context, String adID, int cacheLimit, Map<String, Object> extras) {
        this(context, adID, cacheLimit, new ConcurrentSkipListSet<TimestampWrapper<MoPubInterstitial>>(),
                new Handler(), extras);
    }

    /**
     * Takes the cache set and handler from the caller; the other constructor passes a new empty
     * set and a Handler bound to the calling thread's Looper.
     */
    InterstitialAdManager(Context context, String adID, int cacheLimit, ConcurrentSkipListSet<TimestampWrapper<MoPubInterstitial>> interstitialAdCache,
                          Handler handler, Map<String, Object> extras) {
        this.mContext = context;
        this.mAdID = adID;
        this.mCacheLimit = cacheLimit;
        this.mInterstitialAdCache = interstitialAdCache;
        this.mExtras = extras;
        this.mReplenishCacheHandler = handler;

        mReplenishCacheRunnable = new Runnable() {

            @Override
            public void run() {
                // Cleared before replenishCache runs, so a later failure or dequeueAd can schedule
                // again.
                mRetryInFlight = false;
                replenishCache();
            }

        };

        mInterstitialAdListener = new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialClicked(MoPubInterstitial mpInterstitial) {
                if (mAdListener != null) {
                    mAdListener.onAdClicked();
                }
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial mpInterstitial) {
                if (mAdListener != null) {
                    mAdListener.onAdClosed();
                }
                // After a dismissal the cache is topped up; with a limit of 0 no refill starts
                // here, and a later loadAd has to start it.
                if (mCacheLimit > 0) {
                    replenishCache();
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial mpInterstitial,
                                             MoPubErrorCode errorCode) {
                mRequestInFlight = false;
                // The failed instance is never cached; the next replenishCache replaces it.
                mpInterstitial.destroy();

                // At the last delay index the manager gives up: the counter goes back to 0 and no
                // retry is posted.
                if (mCurrentRetries >= RETRY_TIME_ARRAY_MILLISECONDS.length - 1) {
                    resetRetryTime();
                    return;
                }
                // updateRetryTime runs before getRetryTime, so successive retries wait 3000, 5000,
                // 25000, 60000 and then 300000 ms; the 1000 ms entry at index 0 is not reached on
                // this path.
                updateRetryTime();
                mRetryInFlight = true;
                mReplenishCacheHandler.postDelayed(mReplenishCacheRunnable, getRetryTime());
                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(errorCode.ordinal());
                }
            }

            @Override
            public void onInterstitialLoaded(
                    MoPubInterstitial interstitial) {
                // A load that completes after destroyAd has set mInterstitial to null is ignored
                // and not cached.
                if (mInterstitial == null) {
                    return;
                }
                mRequestInFlight = false;
                mSequenceNumber += 1;

                resetRetryTime();

                // The ad is cached before the refill check, so the check sees the new size; with a
                // limit of 1 the first load ends the requests, because a size of 1 is not below 1.
                mInterstitialAdCache.add(new TimestampWrapper<>(interstitial));

                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }

                if (mCacheLimit > 0) {
                    replenishCache();
                }
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial mpInterstitial) {
                if (mAdListener != null) {
                    mAdListener.onAdImpression();
                }
            }
        };
        mSequenceNumber = 0;
        resetRetryTime();
    }

    void checkExpiredAd() {
        final long now = SystemClock.uptimeMillis();
        for (TimestampWrapper<MoPubInterstitial> result : mInterstitialAdCache) {
            if (now - result.mCreatedTimestamp >= EXPIRATION_TIME_MILLISECONDS) {
                result.mInstance.destroy();
                mInterstitialAdCache.remove(result);
            }
        }
    }

    MoPubInterstitial dequeueAd() {
        final long now = SystemClock.uptimeMillis();
        // Posts a refill before taking an ad unless a load or a delayed retry is already pending
        // or the limit is 0; the post runs later on the handler, after this method has polled.
        if (!mRequestInFlight && !mRetryInFlight && mCacheLimit != 0) {
            mReplenishCacheHandler.post(mReplenishCacheRunnable);
        }

        // Returns null if the set is empty or holds only expired entries, which are destroyed
        // along the way.
        while (!mInterstitialAdCache.isEmpty()) {

            final TimestampWrapper<MoPubInterstitial> result = mInterstitialAdCache.pollFirst();
            // An expired entry has already been polled out of the set; it is destroyed and dropped.
            if (now - result.mCreatedTimestamp >= EXPIRATION_TIME_MILLISECONDS) {
                result.mInstance.destroy();
                continue;
            }

            return result.mInstance;
        }

        return null;
    }

    void destroyAd() {
        if (mExtras != null) {
            mExtras.clear();
        }
        if (mInterstitial != null) {
            mInterstitial.destroy();
            mInterstitial = null;
        }
        for (TimestampWrapper<MoPubInterstitial> result : mInterstitialAdCache) {
            result.mInstance.destroy();
        }
        mInterstitialAdCache.clear();
        mReplenishCacheHandler.removeMessages(0);
        mRequestInFlight = false;
        mRetryInFlight = false;
        mSequenceNumber = 0;
        resetRetryTime();
    }

    int getRetryTime() {
        // Clamps the index to the last entry, so an out-of-range counter yields 300000 ms rather
        // than an exception.
        if (mCurrentRetries >= RETRY_TIME_ARRAY_MILLISECONDS.length)
            mCurrentRetries = RETRY_TIME_ARRAY_MILLISECONDS.length - 1;

        return RETRY_TIME_ARRAY_MILLISECONDS[mCurrentRetries];
    }

    void loadAd() {
        replenishCache();
    }

    /**
     * Prunes expired ads first, then answers true while the cache is below a positive limit, or
     * while it is empty when the limit is 0.
     */
    boolean needCacheMore() {
        checkExpiredAd();

        return (mCacheLimit != 0 && mInterstitialAdCache.size() < mCacheLimit)
                || (mCacheLimit == 0 && mInterstitialAdCache.size() == 0);
    }

    void replenishCache() {
        // With a limit of 0 one ad is still fetched when the cache is empty; with a positive limit
        // loads continue until the set holds that many.
        if (!mRequestInFlight &&
                (mInterstitialAdCache.size() < mCacheLimit ||
                        (mInterstitialAdCache.size() == 0 && mCacheLimit == 0))) {
            mRequestInFlight = true;
            // If the previous instance is still loading, no new one is created, and
            // mRequestInFlight stays true until that instance's listener fires.
            if (mInterstitial == null || !mInterstitial.isLoading()) {
                mInterstitial = new MoPubInterstitial(mContext, mAdID);
                mInterstitial.setInterstitialAdListener(mInterstitialAdListener);

                // Exclusions, keywords and user data are read from mExtras through
                // ConfigParseHelper and applied only when present and non-empty.
                Set<String> networkToExcluded = ConfigParseHelper.getExcludeClassList(mExtras);
                if (networkToExcluded != null && networkToExcluded.size() > 0) {
                    mInterstitial.addExcludeClass(networkToExcluded);
                }
                String keywords = ConfigParseHelper.getKeywords(mExtras);
                if (!TextUtils.isEmpty(keywords)) {
                    mInterstitial.setKeywords(keywords);
                }
                String userData = ConfigParseHelper.getUserData(mExtras);
                if (!TextUtils.isEmpty(userData)) {
                    mInterstitial.setUserDataKeywords(userData);
                }
                mInterstitial.load();
            }
        }
    }

    void resetRetryTime() {
        mCurrentRetries = 0;
    }

    void setAdListener(AdListener listener) {
        this.mAdListener = listener;
    }

    void updateRetryTime() {
        if (mCurrentRetries < RETRY_TIME_ARRAY_MILLISECONDS.length - 1)
            mCurrentRetries++;
    }
}
