// Stand-in for the MoPub ad SDK native ad: one plain local ad (title, a line of text, a solid placeholder image) bound
// into the layout and view ids the loader was given; reports the impression when its view is attached and each click.
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class NativeAd {
    private final String mAdId;
    // layout, main image, icon, title, body, call to action, ad choice; 0 = no such view
    private final int[] mIds;
    private MoPubNativeEventListener mListener;

    NativeAd(String adId, int[] ids) {
        mAdId = adId;
        mIds = ids;
    }

    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(mIds[0], parent, false);
    }

    public void renderAdView(View view) {
        for (int i = 1; i <= 2; i++) {
            View image = mIds[i] == 0 ? null : view.findViewById(mIds[i]);
            if (image instanceof ImageView) {
                ((ImageView) image).setImageDrawable(new ColorDrawable(0xFF3F7FBF));
            }
        }
        setText(view, mIds[3], "Ad");
        setText(view, mIds[4], "Local ad for " + mAdId);
    }

    private static void setText(View view, int id, String text) {
        View textView = id == 0 ? null : view.findViewById(id);
        if (textView instanceof TextView) {
            ((TextView) textView).setText(text);
        }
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
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                if (mListener != null) {
                    mListener.onImpression(v);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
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
