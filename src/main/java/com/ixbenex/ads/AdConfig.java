package com.ixbenex.ads;

import com.ixbenex.ads.entity.AdViewBinder;

import java.util.Map;

/**
 * Ad slot descriptions. Each slot is one AdItemConfig instance, compared by identity.
 */
public class AdConfig {
    public static final int TYPE_NATIVE = 1;
    public static final int TYPE_INTERSTITIAL = 2;

    public static class AdItemConfig {
        public final String adId;
        public final int type;
        /** >0 keeps that many ads cached, 0 keeps one, <0 never loads. */
        public final int cacheLimit;
        /** Native slots only. */
        public final AdViewBinder viewBinder;
        /** Per-slot options read by ConfigParseHelper; may be null. */
        public final Map<String, Object> extras;

        public AdItemConfig(String adId, int type, int cacheLimit, AdViewBinder viewBinder,
                            Map<String, Object> extras) {
            this.adId = adId;
            this.type = type;
            this.cacheLimit = cacheLimit;
            this.viewBinder = viewBinder;
            this.extras = extras;
        }
    }
}
