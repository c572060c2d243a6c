// Stand-in for the MoPub ad SDK's interstitial page: a plain full-screen page with the local ad (solid image, title,
// line of text) and a Close button; tells the interstitial it was shown, clicked and closed.
package com.mopub.mobileads;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MoPubActivity extends Activity {
    private MoPubInterstitial mInterstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInterstitial = MoPubInterstitial.sShowing;
        if (mInterstitial == null) {
            finish();
            return;
        }
        LinearLayout ad = new LinearLayout(this);
        ad.setOrientation(LinearLayout.VERTICAL);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(0xFF202020);
        ImageView image = new ImageView(this);
        image.setImageDrawable(new ColorDrawable(0xFF3F7FBF));
        ad.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        ad.addView(text("Ad", 22));
        ad.addView(text("Local ad for " + mInterstitial.mAdUnitId, 16));
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reports the click; no click-through page is opened, unlike a real ad.
                mInterstitial.onPageClicked();
            }
        });
        Button close = new Button(this);
        close.setId(android.R.id.closeButton);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        FrameLayout page = new FrameLayout(this);
        page.addView(ad);
        page.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(page);
        mInterstitial.onPageShown();
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(0xFFFFFFFF);
        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mInterstitial != null && isFinishing()) {
            mInterstitial.onPageClosed();
        }
    }
}
