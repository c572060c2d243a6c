// Stand-in for the MoPub ad SDK (project fork): the loader builder type NativeAdUtils configures.
package com.mopub.nativeads;

public class MoPubNativeAdLoader {

    public static class Builder extends MoPubNativeAd.Builder {
    }
}
