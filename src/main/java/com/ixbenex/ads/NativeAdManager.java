/*
 * Keeps a small, oldest-first cache of native ads fetched through a MoPubNative loader that loadAd
 * builds once from the extras map and view binder. replenishCache sends one request at a time
 * while the cache is below its limit. The network listener caches each loaded ad, tells the
 * AdListener and asks again, or on failure posts a delayed retry on the handler with growing
 * delays. dequeueAd hands out the oldest ad under an hour old and posts a refill, while
 * destroyNativeAd releases the loader and every cached ad. The in-flight flags and retry index are
 * shared by the handler runnable and the listener callbacks.
 */
package com.ixbenex.ads;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixbenex.ads.entity.AdViewBinder;
import com.ixbenex.ads.utils.NativeAdUtils;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

class NativeAdManager {

    /**
     * Both constructors overwrite this starting value with the caller's limit.
     */
    private static final int CACHE_LIMIT = 1; // default cache limit = 1
    /**
     * One hour, compared against SystemClock.uptimeMillis, so time the device spends in deep sleep
     * does not age an ad.
     */
    private static final int EXPIRATION_TIME_MILLISECONDS = 60 * 60 * 1000;
    private static final int MAXIMUM_RETRY_TIME_MILLISECONDS = 300 * 1000;
    /**
     * Delays indexed by mCurrentRetries: 1 s, 3 s, 5 s, 25 s, 60 s, then 300 s at the last index,
     * 5.
     */
    static final int[] RETRY_TIME_ARRAY_MILLISECONDS = {
            1 * 1000, 3 * 1000, 5 * 1000, 25 * 1000,
            60 * 1000, MAXIMUM_RETRY_TIME_MILLISECONDS
    };

    private static final String TAG = "NativeAdManager";
    private static final boolean DBG = false;

    private final String mNativeAdID;
    private int mCacheLimit = CACHE_LIMIT;
    private final AdViewBinder mViewBinder;
    private Context mContext;
    private AdListener mAdListener;
    private Map<String, Object> mExtras;

    private MoPubNative mMoPubNative;
    private RequestParameters mRequestParameters;

    /**
     * mRetryInFlight is true while a delayed retry is posted and stops dequeueAd from posting a
     * refill; mRequestInFlight is true from makeRequest until a listener callback and stops
     * replenishCache from sending a second request.
     */
    boolean mRetryInFlight;
    boolean mRequestInFlight;
    /**
     * Passed to makeRequest; it grows by one per loaded ad and returns to 0 in destroyNativeAd.
     */
    int mSequenceNumber;
    int mCurrentRetries;

    private final Handler mReplenishCacheHandler;
    private final Runnable mReplenishCacheRunnable;
    private final ConcurrentSkipListSet<TimestampWrapper<NativeAd>> mNativeAdCache;
    private final MoPubNative.MoPubNativeNetworkListener mMoPubNativeNetworkListener;

    /**
     * new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
     * that has one.
     */
    NativeAdManager(Context context,
                    final String nativeAdID,
                    int cacheLimit,
                    final AdViewBinder viewBinder,
                    Map<String, Object> extras) {

        this(context, nativeAdID, cacheLimit, viewBinder,
                new ConcurrentSkipListSet<TimestampWrapper<NativeAd>>(), new Handler(), extras);
    }

    NativeAdManager(Context context,
                    final String nativeAdID,
                    int cacheLimit,
                    final AdViewBinder viewBinder,
                    final ConcurrentSkipListSet<TimestampWrapper<NativeAd>> nativeAdCache,
                    final Handler replenishCacheHandler,
                    Map<String, Object> extras) {
        mContext = context;
        mNativeAdID = nativeAdID;
        mCacheLimit = cacheLimit;
        mViewBinder = viewBinder;
        mNativeAdCache = nativeAdCache;
        mExtras = extras;

        mReplenishCacheHandler = replenishCacheHandler;
        // Clearing the retry flag before replenishing lets a later failure schedule another retry
        // and lets dequeueAd post refills again.
        mReplenishCacheRunnable = new Runnable() {
            @Override
            public void run() {
                mRetryInFlight = false;
                replenishCache();
            }
        };

        mMoPubNativeNetworkListener = new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                // Trace from mCurrentRetries 0: successive failures wait 3, 5, 25, 60 and 300
                // seconds; the sixth failure in a row finds index 5, resets it to 0 and schedules
                // nothing.
                mRequestInFlight = false;
                // At the last index retries stop without telling the listener; the next request
                // then comes only from loadAd or dequeueAd.
                if (mCurrentRetries >= RETRY_TIME_ARRAY_MILLISECONDS.length - 1) {
                    resetRetryTime();
                    return;
                }

                if (mAdListener != null) {
                    mAdListener.onAdFailedToLoad(errorCode.ordinal());
                }
                // The index grows before its delay is read, so the 1 s slot is never used for a
                // retry.
                updateRetryTime();
                mRetryInFlight = true;
                mReplenishCacheHandler.postDelayed(mReplenishCacheRunnable, getRetryTime());
            }

            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                // Once destroyNativeAd has nulled the loader, a late load is dropped instead of
                // cached.
                if (mMoPubNative == null) {
                    return;
                }
                mRequestInFlight = false;
                mSequenceNumber++;
                resetRetryTime();
                mNativeAdCache.add(new TimestampWrapper<>(nativeAd));

                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }

                // replenishCache checks the size itself, so this keeps loading until the cache
                // reaches the limit; with a limit of 0 no follow-up request is made here.
                if (mCacheLimit > 0) {
                    replenishCache();
                }
            }
        };

        mSequenceNumber = 0;
        resetRetryTime();
    }

    /**
     * Removing while iterating works because ConcurrentSkipListSet iterators are weakly
     * consistent; each ad at least an hour old is destroyed as it is dropped.
     */
    private void checkExpiredAd() {
        long curTime = SystemClock.uptimeMillis();
        for (TimestampWrapper<NativeAd> ad : mNativeAdCache) {
            if (curTime - ad.mCreatedTimestamp >= EXPIRATION_TIME_MILLISECONDS) {
                ad.mInstance.destroy();
                mNativeAdCache.remove(ad);
            }
        }
    }

    /**
     * Returns the oldest unexpired ad, or null when none is left. Expired ads polled on the way
     * are destroyed and dropped from the cache. A refill is posted unless a request or retry is
     * pending or the limit is not positive.
     */
    NativeAd dequeueAd() {
        // One timestamp for the whole loop, so every cached ad is judged against the same instant.
        long now = SystemClock.uptimeMillis();
        // The refill is posted rather than run, so the request is sent later on the handler's
        // thread; a non-positive limit never posts one here.
        if (!mRequestInFlight && !mRetryInFlight && mCacheLimit > 0) {
            mReplenishCacheHandler.post(mReplenishCacheRunnable);
        }

        while (!mNativeAdCache.isEmpty()) {
            final TimestampWrapper<NativeAd> adTimestampWrapper = mNativeAdCache.pollFirst();
            // An ad exactly one hour old counts as expired.
            if (now - adTimestampWrapper.mCreatedTimestamp < EXPIRATION_TIME_MILLISECONDS) {
                return adTimestampWrapper.mInstance;
            }
            adTimestampWrapper.mInstance.destroy();
        }

        return null;
    }

    /**
     * Nulling the loader before the cache is emptied makes any late onNativeLoad drop its ad; the
     * extras map given to the constructor is cleared in place.
     */
    void destroyNativeAd() {
        if (mExtras != null) {
            mExtras.clear();
        }
        if (mMoPubNative != null) {
            mMoPubNative.destroy();
            mMoPubNative = null;
        }
        mRequestParameters = null;

        for (TimestampWrapper<NativeAd> ad : mNativeAdCache) {
            ad.mInstance.destroy();
        }
        mNativeAdCache.clear();
        mReplenishCacheHandler.removeMessages(0);
        // Flags, sequence number and retry index return to their starting values so a later loadAd
        // can rebuild the loader and start over.
        mRequestInFlight = false;
        mRetryInFlight = false;
        mSequenceNumber = 0;
        resetRetryTime();
    }

    /**
     * Clamps the index to the last slot before reading, e.g. an index of 9 becomes 5 and returns
     * 300000.
     */
    int getRetryTime() {
        if (mCurrentRetries >= RETRY_TIME_ARRAY_MILLISECONDS.length) {
            mCurrentRetries = RETRY_TIME_ARRAY_MILLISECONDS.length - 1;
        }
        return RETRY_TIME_ARRAY_MILLISECONDS[mCurrentRetries];
    }

    /**
     * The loader is built only on the first call or after destroyNativeAd; every call then tries
     * to refill the cache.
     */
    void loadAd() {
        if (mMoPubNative == null) {
            MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder().withActivity(mContext).withAdId(mNativeAdID);

            // Each optional setting comes from the extras map and is applied only when present: a
            // non-empty exclude list, positive view ids, a non-empty test id.
            Set<String> excludeClassList = ConfigParseHelper.getExcludeClassList(mExtras);
            if (excludeClassList != null && excludeClassList.size() > 0) {
                builder.addExcludeClass(excludeClassList);
            }

            int socialId = ConfigParseHelper.getSocialViewId(mExtras);
            if (socialId > 0) {
                builder.addSocialView(socialId);
            }
            int rateId = ConfigParseHelper.getRateViewId(mExtras);
            if (rateId > 0) {
                builder.addRateView(rateId);
            }
            int actionId = ConfigParseHelper.getActionViewId(mExtras);
            if (actionId > 0) {
                builder.addActionView(actionId);
            }

            String googleTestId = ConfigParseHelper.getGoogleTestId(mExtras);
            if (!TextUtils.isEmpty(googleTestId)) {
                builder.addGoogleTestId(googleTestId);
            }

            boolean syncImage = ConfigParseHelper.getSyncLoadImage(mExtras);
            builder.withSyncImage(syncImage);

            // Channel exclusions and per-ad-id click switches are applied after the extras
            // settings; the view binder ids and the network listener then complete the builder.
            NativeAdUtils.filterChannelDemand(mContext, builder, mNativeAdID);
            NativeAdUtils.filterClickable(builder, mNativeAdID);
            builder.nativeRender(mViewBinder.layoutId, mViewBinder.mainImageId, mViewBinder.iconImageId,
                    mViewBinder.titleId, mViewBinder.bodyId, mViewBinder.callToActionId, mViewBinder.adChoiceId)
                    .networkListener(mMoPubNativeNetworkListener);

            mMoPubNative = builder.build();
        }
        replenishCache();

    }

    /**
     * Expired ads are purged first so only fresh ones count. A positive limit wants more while the
     * size is below it, a limit of 0 wants one only when empty, a negative limit never does; e.g.
     * limit 2 with one fresh ad gives true.
     */
    boolean needCacheMore() {
        checkExpiredAd();
        return (mCacheLimit != 0 && mNativeAdCache.size() < mCacheLimit)
                || (mCacheLimit == 0 && mNativeAdCache.size() == 0);
    }

    /**
     * Sends a request only once loadAd has built the loader and none is pending; unlike
     * needCacheMore it does not purge expired ads, so they still count toward the limit. Keywords
     * and user data are read from the extras on every request.
     */
    void replenishCache() {
        if (!mRequestInFlight && mMoPubNative != null
                && ((mNativeAdCache.size() < mCacheLimit)
                || (mNativeAdCache.size() == 0 && mCacheLimit == 0))) {

            // The flag goes up before the request so calls arriving before the listener answers
            // are refused.
            mRequestInFlight = true;
            mRequestParameters = new RequestParameters.Builder().keywords(ConfigParseHelper.getKeywords(mExtras))
                    .userDataKeywords(ConfigParseHelper.getUserData(mExtras)).build();
            mMoPubNative.makeRequest(mRequestParameters, mSequenceNumber);
        }
    }

    void resetRetryTime() {
        mCurrentRetries = 0;
    }

    void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Stops at the last index, 5, so the index never runs past the delay table.
     */
    void updateRetryTime() {
        if (mCurrentRetries < RETRY_TIME_ARRAY_MILLISECONDS.length - 1)
            mCurrentRetries++;
    }
}
