package screen.recorder.modules.screen;

import android.content.Context;
import android.content.Intent;

import com.ixbenex.ads.utils.NativeAdUtils;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import screen.recorder.R;

/**
 * Process-wide loader of the native ad shown on the recording and screenshot result pages. It is
 * loaded when a recording starts. States: 0 idle, 1 loading, 2 loaded, 3 failed; each result is
 * announced with ACTION_REFRESH_RESULT_NATIVE_AD.
 */
public class NativeAdManager implements MoPubNative.MoPubNativeNetworkListener {
    private static final String AD_UNIT_ID = "ad_unit_result_native";
    private static NativeAdManager instance;

    private final Context context;
    private volatile int state;
    private long loadTime;
    private MoPubNative loader;
    private NativeAd nativeAd;

    private NativeAdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NativeAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new NativeAdManager(context);
        }
        return instance;
    }

    public void load(Context context) {
        state = 1;
        loadTime = System.currentTimeMillis();
        MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder().withActivity(context)
                .withAdId(AD_UNIT_ID).withSyncImage(false);
        NativeAdUtils.filterChannelDemand(context, builder, AD_UNIT_ID);
        NativeAdUtils.filterClickable(builder, AD_UNIT_ID);
        builder.nativeRender(R.layout.video_play_native_ad, 0, R.id.icon_image,
                R.id.ad_title, R.id.ad_desc, R.id.ad_click_action,
                R.id.ad_choice).networkListener(this);
        loader = builder.build();
        loader.makeRequest(new RequestParameters.Builder().build());
    }

    /** Drops the loader and the ad; the state goes back to idle. */
    public void dismiss() {
        state = 0;
        if (loader != null) {
            loader.destroy();
            loader = null;
        }
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    public int getState() {
        return state;
    }

    /** Epoch ms of the last load(). */
    public long getLoadTime() {
        return loadTime;
    }

    /** The loaded ad, kept here until dismiss(). */
    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public void onNativeLoad(NativeAd ad) {
        if (loader == null) {
            ad.destroy();
            return;
        }
        nativeAd = ad;
        state = 2;
        context.sendBroadcast(new Intent("screen.recorder.ACTION_REFRESH_RESULT_NATIVE_AD"));
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        if (loader == null) {
            return;
        }
        loader = null;
        state = 3;
        context.sendBroadcast(new Intent("screen.recorder.ACTION_REFRESH_RESULT_NATIVE_AD"));
    }
}
