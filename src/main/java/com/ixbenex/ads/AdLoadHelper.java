package com.ixbenex.ads;

import android.content.Context;

import com.ixbenex.common.MavlSdkManager;

import java.util.HashMap;
import java.util.Map;

/**
 * One cache manager per ad slot: native slots get a NativeAdManager, interstitial slots an
 * InterstitialAdManager. Managers are built on first use with the application context, on the
 * calling (main) thread.
 */
public class AdLoadHelper {

    /** Screens hand out the listener for each slot they show. */
    public interface EntityAdListener {
        AdListener getAdListener(AdConfig.AdItemConfig itemConfig);
    }

    private static final Map<AdConfig.AdItemConfig, Object> sManagers = new HashMap<>();

    private static synchronized Object getManager(AdConfig.AdItemConfig config) {
        Object manager = sManagers.get(config);
        if (manager == null) {
            Context context = MavlSdkManager.getInstance().getContext();
            if (config.type == AdConfig.TYPE_NATIVE) {
                manager = new NativeAdManager(context, config.adId, config.cacheLimit, config.viewBinder, config.extras);
            } else {
                manager = new InterstitialAdManager(context, config.adId, config.cacheLimit, config.extras);
            }
            sManagers.put(config, manager);
        }
        return manager;
    }

    /** Starts filling the slot's cache. */
    public static void loadCacheAd(AdConfig.AdItemConfig config) {
        Object manager = getManager(config);
        if (manager instanceof NativeAdManager) {
            ((NativeAdManager) manager).loadAd();
        } else {
            ((InterstitialAdManager) manager).loadAd();
        }
    }

    /**
     * Sets the screen's listener for the slot and takes a cached ad: a NativeAd or a
     * MoPubInterstitial, or null when none is cached.
     */
    public static Object getAd(AdConfig.AdItemConfig config, EntityAdListener listener) {
        AdListener adListener = listener == null ? null : listener.getAdListener(config);
        Object manager = getManager(config);
        if (manager instanceof NativeAdManager) {
            ((NativeAdManager) manager).setAdListener(adListener);
            return ((NativeAdManager) manager).dequeueAd();
        }
        ((InterstitialAdManager) manager).setAdListener(adListener);
        return ((InterstitialAdManager) manager).dequeueAd();
    }

    /** Destroys the slot's cached ads and drops the screen's listener. */
    public static void destroyAd(AdConfig.AdItemConfig config) {
        Object manager;
        synchronized (AdLoadHelper.class) {
            manager = sManagers.get(config);
        }
        if (manager instanceof NativeAdManager) {
            ((NativeAdManager) manager).setAdListener(null);
            ((NativeAdManager) manager).destroyNativeAd();
        } else if (manager instanceof InterstitialAdManager) {
            ((InterstitialAdManager) manager).setAdListener(null);
            ((InterstitialAdManager) manager).destroyAd();
        }
    }
}
