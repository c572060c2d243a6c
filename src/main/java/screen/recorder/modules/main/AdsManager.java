/*
 * Keeps at most one loaded native ad in an atomic slot. A new load replaces and destroys the
 * previous ad, then sends a broadcast. The first caller of getNativeAd takes the ad and empties
 * the slot, so each ad goes to only one screen. Each loadAd destroys the previous MoPubNative
 * loader, and clear drops both the loader and any waiting ad.
 */
package screen.recorder.modules.main;

import android.content.Context;
import android.content.Intent;

import com.ixbenex.ads.utils.NativeAdUtils;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.util.concurrent.atomic.AtomicReference;

import screen.recorder.R;

/**
 * Process-wide holder of the one native ad shared by the picture, tools and settings tabs. A
 * finished load is announced with ACTION_REFRESH_PICTURE_NATIVE_AD.
 */
public class AdsManager implements MoPubNative.MoPubNativeNetworkListener {
    private static final String AD_UNIT_ID = "ad_unit_main_native";
    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance.
     */
    private static AdsManager instance;

    private final Context context;
    private final AtomicReference<NativeAd> adRef = new AtomicReference<>();
    private MoPubNative loader;

    private AdsManager(Context context) {
        // Only the application context is kept, so this process-wide object does not hold on to
        // the caller's activity. The broadcast is sent through this context.
        this.context = context.getApplicationContext();
    }

    public static synchronized AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager(context);
        }
        return instance;
    }

    /** 1 while a loaded ad waits to be taken, else 0. */
    public int getAdCount() {
        return adRef.get() == null ? 0 : 1;
    }

    public void loadAd(Context context) {
        // Only one request is in flight at a time, because starting a load tears down the loader
        // of the previous one.
        if (loader != null) {
            loader.destroy();
        }
        MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder().withActivity(context)
                .withAdId(AD_UNIT_ID).withSyncImage(false);
        NativeAdUtils.filterChannelDemand(context, builder, AD_UNIT_ID);
        NativeAdUtils.filterClickable(builder, AD_UNIT_ID);
        builder.nativeRender(R.layout.video_play_native_ad, 0, R.id.icon_image, R.id.ad_title,
                R.id.ad_desc, R.id.ad_click_action, R.id.ad_choice).networkListener(this);
        loader = builder.build();
        loader.makeRequest(new RequestParameters.Builder().build());
    }

    /** Hands the loaded ad over to the caller, who destroys it. */
    public NativeAd getNativeAd() {
        // getAndSet(null) returns the ad once: a second call, or a race with another thread, gets
        // null.
        return adRef.getAndSet(null);
    }

    public void clear() {
        if (loader != null) {
            loader.destroy();
            loader = null;
        }
        NativeAd ad = adRef.getAndSet(null);
        if (ad != null) {
            ad.destroy();
        }
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        // Swapping first and destroying afterwards means no caller can take the old ad once it is
        // being destroyed.
        NativeAd old = adRef.getAndSet(nativeAd);
        if (old != null) {
            old.destroy();
        }
        // Sent after the ad is stored, so a receiver that calls getNativeAd finds it.
        context.sendBroadcast(new Intent("screen.recorder.ACTION_REFRESH_PICTURE_NATIVE_AD"));
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        // A failed load leaves any earlier ad in the slot untouched.
        loader = null;
    }
}
