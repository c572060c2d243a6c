// Stand-in for the MoPub ad SDK: banner/interstitial error codes.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
