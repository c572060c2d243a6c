// Stand-in for the MoPub ad SDK native ad. The stand-in network never fills a request, so no instance reaches the app.
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NativeAd {
    private final Context mContext;
    private final int mLayoutId;
    private MoPubNativeEventListener mListener;

    NativeAd(Context context, int layoutId) {
        mContext = context;
        mLayoutId = layoutId;
    }

    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context != null ? context : mContext).inflate(mLayoutId, parent, false);
    }

    public void renderAdView(View view) {
    }

    public void prepare(final View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v);
                }
            }
        });
        if (mListener != null) {
            mListener.onImpression(view);
        }
    }

    public void setMoPubNativeEventListener(MoPubNativeEventListener listener) {
        mListener = listener;
    }

    public void destroy() {
        mListener = null;
    }

    public interface MoPubNativeEventListener {
        void onImpression(View view);

        void onClick(View view);

        void setSwipe(boolean swipe);
    }
}
