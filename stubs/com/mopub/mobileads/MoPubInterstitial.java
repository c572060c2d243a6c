// Stand-in for the MoPub ad SDK (project fork) interstitial: no ad network here, every load reports NO_FILL on the main thread.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class MoPubInterstitial {
    private final Context mContext;
    private final String mAdUnitId;
    private final Set<String> mExcludeClasses = new HashSet<>();
    private String mKeywords;
    private String mUserDataKeywords;
    private InterstitialAdListener mListener;
    private boolean mLoading;

    public MoPubInterstitial(Context context, String adUnitId) {
        mContext = context;
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void addExcludeClass(Set<String> classNames) {
        mExcludeClasses.addAll(classNames);
    }

    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    public void setUserDataKeywords(String keywords) {
        mUserDataKeywords = keywords;
    }

    public void load() {
        mLoading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mLoading = false;
                if (mListener != null) {
                    mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    public boolean isLoading() {
        return mLoading;
    }

    /** Nothing is ever loaded, so nothing is ready to show. */
    public boolean isReady() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
        mListener = null;
        mLoading = false;
    }

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
