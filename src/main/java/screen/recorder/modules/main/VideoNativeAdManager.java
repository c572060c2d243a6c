/*
 * Keeps one app-wide native ad loader and at most one loaded ad that is ready to show. loadAd sets
 * the state to loading and starts a request with this object as the listener. onNativeLoad stores
 * the ad and onNativeFail releases everything, and each then sends a refresh broadcast.
 * takeReadyAd hands the stored ad out once, and release destroys the loaders and any ad not yet
 * taken.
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

public class VideoNativeAdManager implements MoPubNative.MoPubNativeNetworkListener {

    private Context context;

    /**
     * Declared volatile so that writes made from the listener callbacks are seen by other threads.
     */
    private volatile int state = STATE_NONE;

    public final static int STATE_NONE = 0;
    public final static int STATE_LOADING = 1;
    public final static int STATE_LOADED = 2;
    public final static int STATE_FAILED = 3;

    private MoPubNative adLoader;
    /**
     * Holds the loaded ad until it is taken; the getAndSet swaps make the handoff atomic, so each
     * ad reaches at most one caller.
     */
    private AtomicReference<NativeAd> readyAd = new AtomicReference<>();
    private AtomicReference<MoPubNative> pendingLoader = new AtomicReference<>();

    private static VideoNativeAdManager instance;

    private VideoNativeAdManager(Context context) {
        this.context = context;
        setState(STATE_NONE);
    }

    /**
     * Creates the single instance under a class lock on first use. The context passed first is
     * kept for broadcasts, and contexts passed later are ignored.
     */
    public static VideoNativeAdManager getInstance(Context context) {
        synchronized (VideoNativeAdManager.class) {
            if (instance == null) {
                instance = new VideoNativeAdManager(context);
            }
        }
        return instance;
    }

    private void sendRefreshBroadcast() {
        Intent intent = new Intent();
        intent.setAction("screen.recorder.ACTION_REFRESH_VIDEO_NATIVE_AD");
        context.sendBroadcast(intent);
    }

    /**
     * Sets the state to NONE and destroys both loaders and any untaken ad. Each reference is
     * cleared, so a second release does not destroy the same object again.
     */
    public void release() {
        setState(STATE_NONE);
        MoPubNative loader = pendingLoader.getAndSet(null);
        if (loader != null) {
            loader.destroy();
        }

        if (adLoader != null) {
            adLoader.destroy();
            adLoader = null;
        }

        NativeAd existing = readyAd.getAndSet(null);
        if (existing != null) {
            existing.destroy();
        }
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Replacing a different ad destroys the old one. Passing the same ad again keeps it alive, and
     * passing null destroys whatever was stored.
     */
    public void setReadyAd(NativeAd ad) {
        NativeAd old = readyAd.getAndSet(ad);
        if (old != null && old != ad) {
            old.destroy();
        }
    }

    /**
     * Returns null when nothing is ready; once an ad is taken, release no longer destroys it.
     */
    public NativeAd takeReadyAd() {
        return readyAd.getAndSet(null);
    }

    /**
     * The same unit id string goes to the builder and to both NativeAdUtils calls, so keep the three
     * equal when changing it. The result arrives through onNativeLoad or onNativeFail, because
     * this object is the network listener.
     */
    public VideoNativeAdManager loadAd(Context context) {
        setState(VideoNativeAdManager.STATE_LOADING);
        // Any previous loader is destroyed before a new one replaces it in the field.
        if (adLoader != null) {
            adLoader.destroy();
        }
        final MoPubNativeAd.Builder builder = new MoPubNativeAd.Builder()
                .withActivity(context).withAdId("YOUR_MOPUB_AD_UNIT_ID")
                .withSyncImage(false)
                .descClickable(true).titleClickable(true);
        NativeAdUtils.filterChannelDemand(context, builder, "YOUR_MOPUB_AD_UNIT_ID");
        NativeAdUtils.filterClickable(builder, "YOUR_MOPUB_AD_UNIT_ID");
        builder.nativeRender(
                R.layout.ad_splash_native_ad,
                R.id.ad_image,
                0,
                R.id.ad_title,
                R.id.ad_desc,
                R.id.call_to_action,
                R.id.ad_choice)
                .networkListener(this);

        adLoader = builder.build();
        RequestParameters requestParameters = new RequestParameters.Builder().build();
        adLoader.makeRequest(requestParameters);

        return this;
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        // release sets the state to NONE, so FAILED is set after it to make it the final state;
        // any stored ready ad is destroyed as well.
        release();
        setState(VideoNativeAdManager.STATE_FAILED);
        sendRefreshBroadcast();
    }

    @Override
    public void onNativeLoad(NativeAd ad) {
        // The new ad replaces any ad still waiting, and that older ad is destroyed.
        setState(VideoNativeAdManager.STATE_LOADED);
        setReadyAd(ad);
        sendRefreshBroadcast();
    }

}
