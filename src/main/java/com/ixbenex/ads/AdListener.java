package com.ixbenex.ads;

/**
 * Callbacks of the ad managers for one ad slot. Every method does nothing here; screens override
 * the ones they need.
 */
public class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdImpression() {
    }

    public void onAdContentLoaded() {
    }
}
