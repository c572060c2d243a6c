/*
 * Keeps one shared MoPub native-ad loader and one cached ad for the whole process. requestAd sets
 * LOADING, replaces the loader and starts an asynchronous request. The listener callbacks then
 * either set SUCCESS and cache the ad, or set FAILED and tear everything down. In both cases they
 * send the refresh broadcast, so screens can fetch the ad through takeAd. The state is volatile
 * and the ad sits in an AtomicReference, while moPubNative is a plain field.
 */
package screen.recorder.modules.main;

import android.content.Context;
import android.content.Intent;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.util.concurrent.atomic.AtomicReference;

import screen.recorder.R;
import com.ixbenex.ads.utils.NativeAdUtils;

/**
 * Process-wide singleton that requests a MoPub native ad and caches at most one. State goes IDLE,
 * LOADING, then SUCCESS or FAILED, and results are announced by broadcast.
 */
public class NativeAdManager implements MoPubNative.MoPubNativeNetworkListener{
    /**
     * Created lazily under the class lock, so the Context of the first caller is the one used for
     * every later broadcast; contexts passed on later calls are ignored.
     */
    private static NativeAdManager instance;

    private AtomicReference<NativeAd> adRef = new AtomicReference<>();
    /**
     * Only release touches this reference, emptying it and destroying whatever it held.
     */
    private AtomicReference<MoPubNative> loaderRef = new AtomicReference<>();
    private MoPubNative moPubNative;

    public static final int STATE_LOAD_FAILED = 3;
    public static final int STATE_LOAD_SUCCESS = 2;
    public static final int STATE_LOADING = 1;
    public static final int STATE_IDLE = 0;
    /**
     * Volatile, so a state written from a load callback is seen by readers on other threads; it
     * holds one of the four STATE_ values.
     */
    private volatile int state = STATE_IDLE;

    private Context context;

    private NativeAdManager(Context context) {
        this.context = context;
        setState(STATE_IDLE);
    }

    /**
     * The check and the creation happen together under the class lock, so two threads making the
     * first call cannot build two instances.
     */
    public static NativeAdManager getInstance(Context context) {
        synchronized (NativeAdManager.class) {
            if (instance == null) {
                instance = new NativeAdManager(context);
            }
        }
        return instance;
    }

    /**
     * Sent after both success and failure, so a registered receiver always hears when a request
     * ends and can pull the ad or find none.
     */
    private void broadcastRefresh() {
        Intent intent = new Intent();
        intent.setAction("screen.recorder.ACTION_REFRESH_VIDEO_NATIVE_AD");
        context.sendBroadcast(intent);
    }

    /**
     * Each getAndSet(null) hands its object to exactly one caller, so calling release twice
     * destroys each object at most once. The state ends as IDLE, and this also happens after a
     * failed load because onNativeFail calls release.
     */
    public void release() {
        setState(STATE_IDLE);
        MoPubNative loader = loaderRef.getAndSet(null);
        if (loader != null) {
            loader.destroy();
        }

        if (moPubNative != null) {
            moPubNative.destroy();
            moPubNative = null;
        }

        NativeAd nativeAd = adRef.getAndSet(null);
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    public void cacheAd(NativeAd ad) {
        // Overwrites the previous ad without destroying it; passing null empties the cache.
        adRef.getAndSet(ad);
    }

    // returns the cached ad and keeps it cached
    public NativeAd takeAd() {
        // Swapping in null and then caching the same ad again leaves adRef as it was, so every
        // call returns the same ad until release, or null when nothing is cached.
        NativeAd ad = adRef.getAndSet(null);
        cacheAd(ad);

        return ad;
    }

    /**
     * Each call destroys the previous loader, builds a new one and replaces moPubNative. The
     * result arrives through the listener callbacks below.
     */
    public NativeAdManager requestAd(Context context) {
        // The old loader is destroyed but left in the field until the new one replaces it below.
        setState(STATE_LOADING);
        if (moPubNative != null) {
            moPubNative.destroy();
        }

        // The builder receives the caller's context, not the context stored at construction.
        MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder().withActivity(context)
                .withAdId("YOUR_MOPUB_AD_UNIT_ID").withSyncImage(false)
                .descClickable(true)
                .titleClickable(true);
        // Both NativeAdUtils helpers adjust the builder under the same ad unit id before the
        // render layout is set.
        NativeAdUtils.filterChannelDemand(context, builder, "YOUR_MOPUB_AD_UNIT_ID");
        NativeAdUtils.filterClickable(builder, "YOUR_MOPUB_AD_UNIT_ID");
        // Registering this object as the network listener routes the result into onNativeFail or
        // onNativeLoad.
        builder.nativeRender(R.layout.video_play_native_ad,
        0,
        R.id.icon_image,
        R.id.ad_title,
        R.id.ad_desc,
        R.id.ad_click_action,
        R.id.ad_choice).networkListener(this);

        moPubNative = builder.build();

        RequestParameters requestParameters = new RequestParameters.Builder().build();
        // makeRequest returns at once; the ad arrives later through a callback, and the method
        // returns this for chaining.
        moPubNative.makeRequest(requestParameters);

        return this;
    }

    public int getState() {
        return state;
    }

    @Override
    public void onNativeFail(NativeErrorCode nativeErrorCode) {
        // FAILED lasts only until release sets IDLE on the next line, so getState reads IDLE after
        // a failure, which allows a new request later.
        setState(STATE_LOAD_FAILED);
        release();

        broadcastRefresh();
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        // The loader is kept alive on success; only release or the next requestAd destroys it.
        setState(STATE_LOAD_SUCCESS);
        cacheAd(nativeAd);

        broadcastRefresh();
    }
}
