// Stand-in for the MoPub ad SDK native loader: no ad network here; each request is filled on the main thread with one
// plain local ad bound through the builder's view ids.
package com.mopub.nativeads;

import android.os.Handler;
import android.os.Looper;

public class MoPubNative {
    private final MoPubNativeAd.Builder mConfig;
    private MoPubNativeNetworkListener mListener;

    MoPubNative(MoPubNativeAd.Builder config) {
        mConfig = config;
        mListener = config.listener;
    }

    public void makeRequest(RequestParameters parameters) {
        makeRequest(parameters, null);
    }

    public void makeRequest(RequestParameters parameters, Integer sequenceNumber) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onNativeLoad(new NativeAd(mConfig.adId, mConfig.renderIds));
                }
            }
        });
    }

    public void destroy() {
        mListener = null;
    }

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }
}
