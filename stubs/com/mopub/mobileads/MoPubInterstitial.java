// Stand-in for the MoPub ad SDK (project fork) interstitial: no ad network here; each load is filled on the main thread
// with one plain local ad, shown as a plain full-screen page (MoPubActivity) that reports shown, clicked and closed.
package com.mopub.mobileads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class MoPubInterstitial {
    /** The interstitial whose page is open (one full-screen page at a time). */
    static MoPubInterstitial sShowing;

    private final Context mContext;
    final String mAdUnitId;
    /**
     * Exclude classes and both keyword strings are stored only; they never change what a load
     * gives.
     */
    private final Set<String> mExcludeClasses = new HashSet<>();
    private String mKeywords;
    private String mUserDataKeywords;
    private InterstitialAdListener mListener;
    private boolean mLoading;
    private boolean mReady;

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

    /**
     * Always fills, so onInterstitialFailed is never called here, unlike the real SDK when no ad
     * is available.
     */
    public void load() {
        mLoading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mLoading) {
                    return;
                }
                mLoading = false;
                mReady = true;
                if (mListener != null) {
                    mListener.onInterstitialLoaded(MoPubInterstitial.this);
                }
            }
        });
    }

    public boolean isLoading() {
        return mLoading;
    }

    public boolean isReady() {
        return mReady;
    }

    /** Opens the ad page once per load. */
    public boolean show() {
        if (!mReady) {
            return false;
        }
        mReady = false;
        sShowing = this;
        mContext.startActivity(new Intent(mContext, MoPubActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    void onPageShown() {
        if (mListener != null) {
            mListener.onInterstitialShown(this);
        }
    }

    void onPageClicked() {
        if (mListener != null) {
            mListener.onInterstitialClicked(this);
        }
    }

    void onPageClosed() {
        if (sShowing == this) {
            sShowing = null;
        }
        if (mListener != null) {
            mListener.onInterstitialDismissed(this);
        }
    }

    public void destroy() {
        mListener = null;
        mLoading = false;
        mReady = false;
    }

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
