// Stand-in for the MoPub ad SDK banner view: inflates from XML; no ad network here, each load is filled on the main
// thread with one plain local banner (solid image, title, line of text) and reports loaded and clicked.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MoPubView extends FrameLayout {
    private String mAdUnitId;
    private BannerAdListener mListener;

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    /**
     * Always fills, so onBannerFailed, onBannerExpanded and onBannerCollapsed are never called
     * here, and there is no timed refresh as in the real banner.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                LinearLayout banner = new LinearLayout(getContext());
                ImageView image = new ImageView(getContext());
                image.setImageDrawable(new ColorDrawable(0xFF3F7FBF));
                banner.addView(image, new LinearLayout.LayoutParams(getHeight() > 0 ? getHeight() : 100, LayoutParams.MATCH_PARENT));
                LinearLayout texts = new LinearLayout(getContext());
                texts.setOrientation(LinearLayout.VERTICAL);
                TextView title = new TextView(getContext());
                title.setText("Ad");
                TextView text = new TextView(getContext());
                text.setText("Local ad for " + mAdUnitId);
                texts.addView(title);
                texts.addView(text);
                banner.addView(texts);
                banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onBannerClicked(MoPubView.this);
                        }
                    }
                });
                addView(banner);
                if (mListener != null) {
                    mListener.onBannerLoaded(MoPubView.this);
                }
            }
        });
    }

    public void destroy() {
        mListener = null;
        removeAllViews();
    }

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }
}
