/*
 * Bundles one banner view, one native ad and one interstitial that are passed in at construction
 * and read back through the getters; any of them may be null if the caller passed null.
 */
package com.ixbenex.ads;

import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.NativeAd;

public class MavlAD {
    MoPubView bannerAd;
    NativeAd nativeAd;
    MoPubInterstitial interstitialAd;

    public MavlAD(MoPubView bannerAd, NativeAd nativeAd, MoPubInterstitial interstitialAd) {
        this.bannerAd = bannerAd;
        this.nativeAd = nativeAd;
        this.interstitialAd = interstitialAd;
    }

    public MoPubView getBannerAd() {
        return bannerAd;
    }

    public MoPubInterstitial getInterstitialAd() {
        return interstitialAd;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }
}
