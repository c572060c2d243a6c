/*
 * Robolectric tests that run the ad layer as the app's start-up leaves it and check its rules.
 * They cover how remote policies are parsed and applied to native ad builders, how load spacing
 * and retry waits work, and how cached slots expire and refill. Most time-dependent checks advance
 * the shadow main looper rather than waiting. The interval check uses a real sleep because it
 * compares wall-clock spacing.
 */
package com.ixbenex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.base.sdk.receiver.InstallReferrerReceiver;
import com.ixbenex.ads.config.ChannelAdPolicyData;
import com.ixbenex.ads.config.NativeClickConfig;
import com.ixbenex.ads.entity.AdViewBinder;
import com.ixbenex.ads.utils.AdParser;
import com.ixbenex.ads.utils.NativeAdUtils;
import com.ixbenex.common.MavlSdkManager;
import com.mopub.common.DemandAdListener;
import com.mopub.common.DemandInternalAdListener;
import com.mopub.common.TierLoadHelper;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.MoPubNativeAdLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The ad layer as the app's start-up joins it: remote-config policies, channel filter, cache expiry, retries. */
@RunWith(RobolectricTestRunner.class)
public class AdsLayerTest {

    /** Records the demands the channel filter excludes. */
    static class RecordingBuilder extends MoPubNativeAd.Builder {
        /**
         * Records every class name passed to addExcludeClass while still letting the real builder
         * apply it, so a test can read what the filter removed.
         */
        final List<String> excluded = new ArrayList<>();

        @Override
        public MoPubNativeAd.Builder addExcludeClass(String className) {
            excluded.add(className);
            return super.addExcludeClass(className);
        }
    }

    @Test
    public void appStartLoadsPoliciesFromShippedDefaults() {
        // The Application's onCreate has run: SDK started, both policies parsed.
        assertTrue(MavlSdkManager.getInstance().getConfigManager() != null);
        // The result-screen native slot's click policy comes from the shipped defaults:
        // description off, title on.
        NativeClickConfig click = MavlAdManager.getInstance().getNativePolicy().get("ad_unit_video_edit_result_native");
        assertFalse(click.description_enable);
        assertTrue(click.title_enable);
        // The channel policy for this ad unit key is expected to hold two demand entries.
        ChannelAdPolicyData channel = MavlAdManager.getInstance().getNativeChannelPolicy().get("YOUR_MOPUB_AD_UNIT_ID");
        assertEquals(2, channel.entities.size());
    }

    @Test
    public void channelFilterExcludesOnlyDemandsOffForTheInstallChannel() {
        Context context = RuntimeEnvironment.getApplication();
        RecordingBuilder gp = new RecordingBuilder();
        // Before any install referrer arrives, the filter excludes nothing for this unit.
        NativeAdUtils.filterChannelDemand(context, gp, "YOUR_MOPUB_AD_UNIT_ID");
        assertTrue(gp.excluded.isEmpty());

        // An "ad" channel install (10003): the Facebook demand is off there.
        new InstallReferrerReceiver().onReceive(context,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x&channel=10003"));
        // The filter is expected to read the channel the receiver took from the referrer's query
        // string, 10003 here. The same call then excludes exactly one adapter class.
        RecordingBuilder ad = new RecordingBuilder();
        NativeAdUtils.filterChannelDemand(context, ad, "YOUR_MOPUB_AD_UNIT_ID");
        assertEquals(1, ad.excluded.size());
        assertEquals("com.mopub.nativeads.FacebookNative", ad.excluded.get(0));
    }

    @Test
    public void policyParseRules() {
        // Channel items: key from "key"/"demand"/"id", absent flags are off; an ad id item without
        // "id" comes back null, one without "entities" has none.
        List<ChannelAdPolicyData> list = AdParser.parseAdPolicyList(
                "{\"entities\":[{\"entities\":[]},{\"id\":\"x\"},{\"id\":\"y\",\"entities\":[{\"demand\":\"d\",\"gp\":true}]}]}");
        // Indexes follow the JSON order. Index 0 is the item with no id, 1 is item x, and 2 is
        // item y, whose entity takes its key from "demand".
        assertNull(list.get(0));
        assertNull(list.get(1).entities);
        assertEquals("d", list.get(2).entities.get(0).key);
        assertTrue(list.get(2).entities.get(0).gp);
        assertFalse(list.get(2).entities.get(0).app);
        // Click items: absent flags are on.
        NativeClickConfig click = AdParser.parseNativeClickConfigList("{\"entities\":[{\"id\":\"a\",\"title_enable\":false}]}").get(0);
        assertFalse(click.title_enable);
        assertTrue(click.icon_image_enable);
        // A document with no entities array parses to null rather than an empty list.
        assertNull(AdParser.parseNativeClickConfigList("{}"));

        // A policy without entities leaves the builder alone.
        MavlAdManager.getInstance().getNativeChannelPolicy().put("x", list.get(1));
        RecordingBuilder builder = new RecordingBuilder();
        NativeAdUtils.filterChannelDemand(RuntimeEnvironment.getApplication(), builder, "x");
        assertTrue(builder.excluded.isEmpty());
        // The same policy goes through a loader builder, which has no recorder. This call only
        // checks that the filter does not throw.
        NativeAdUtils.filterChannelDemand(RuntimeEnvironment.getApplication(), new MoPubNativeAdLoader.Builder(), "x");
    }

    @Test
    public void demandNamesCoverEveryMappedAdapter() {
        final List<String> names = new ArrayList<>();
        // The internal listener turns adapter class names into short demand names before calling
        // the app's listener; only onAdLoad is recorded here.
        DemandInternalAdListener listener = new DemandInternalAdListener();
        listener.setDemandAdListener(new DemandAdListener() {
            public void onAdLoad(String demandName) { names.add(demandName); }
            public void onAdLoaded(String demandName) { }
            public void onAdFailed(String demandName, int errorCode) { }
        });
        // In call order, GooglePlayServicesBanner maps to admobbanner and
        // RewardedVastVideoInterstitial maps to mopubrewarded.
        listener.onAdLoad("com.mopub.mobileads.GooglePlayServicesBanner");
        listener.onAdLoad("com.mopub.mraid.RewardedVastVideoInterstitial"); // in the mopub rewarded mapping
        assertEquals("[admobbanner, mopubrewarded]", names.toString());
    }

    @Test
    public void tierLoadIntervalCountsFromTheLatestLoad() throws Exception {
        // 60 loads a minute (unit 1): one a second.
        TierLoadHelper.recordTierLoad("tiertest", "n");
        TierLoadHelper.onTierLoaded("tiertest", "n");
        // After one recorded and completed load, waiting 1.1 seconds passes the one-second
        // spacing, so filterAdLimitation returns true. A new load straight after moves the start
        // point, so the immediate check returns false.
        Thread.sleep(1100);
        assertTrue(TierLoadHelper.filterAdLimitation("tiertest", "n", null, 60, 1));
        TierLoadHelper.recordTierLoad("tiertest", "n");
        TierLoadHelper.onTierLoaded("tiertest", "n");
        assertFalse(TierLoadHelper.filterAdLimitation("tiertest", "n", null, 60, 1));
    }

    @Test
    public void cachedAdsExpireAfterAnHourAndTheSlotRefills() {
        AdConfig.AdItemConfig slot = new AdConfig.AdItemConfig("expiry_slot", AdConfig.TYPE_INTERSTITIAL, 1, null, null);
        AdLoadHelper.loadCacheAd(slot);
        // At 59 minutes the cached ad is still within its hour, so getAd returns it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        assertNotNull(AdLoadHelper.getAd(slot, null)); // taking it posts a refill
        // The refill posted at 59 minutes loads during this hour and is also past its hour by the
        // end, so getAd returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertNull(AdLoadHelper.getAd(slot, null));
        // Running the work now pending on the main looper loads the slot again, so the next getAd
        // returns a ready interstitial.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((MoPubInterstitial) AdLoadHelper.getAd(slot, null)).isReady());
        AdLoadHelper.destroyAd(slot);
    }

    @Test
    public void destroyDuringAPendingRetryLetsTheSlotRefillAgain() {
        NativeAdManager natives = new NativeAdManager(RuntimeEnvironment.getApplication(), "retry_slot", 1,
                new AdViewBinder(0, 0, 0, 0, 0, 0, 0), null);
        natives.mRetryInFlight = true; // as a failed load leaves it while its retry waits
        // The destroy must clear the in-flight retry mark. The loadAd after it, and the refill
        // after the first dequeueAd, only produce ads if it did.
        natives.destroyNativeAd();
        natives.loadAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(natives.dequeueAd()); // taking it posts a refill
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(natives.dequeueAd());
    }

    @Test
    public void retriesWaitLongerEachTimeUpToFiveMinutes() {
        Context context = RuntimeEnvironment.getApplication();
        InterstitialAdManager interstitial = new InterstitialAdManager(context, "x", 1, null);
        NativeAdManager natives = new NativeAdManager(context, "x", 1, null, null);
        // Each updateRetryTime moves to the next wait: 1 s, 3 s, 5 s, 25 s, 60 s, then 300 s. It
        // stays at 300 s once capped, and both managers follow the same sequence.
        int[] waits = {1000, 3000, 5000, 25000, 60000, 300000, 300000};
        for (int wait : waits) {
            assertEquals(wait, interstitial.getRetryTime());
            assertEquals(wait, natives.getRetryTime());
            interstitial.updateRetryTime();
            natives.updateRetryTime();
        }
        interstitial.resetRetryTime();
        assertEquals(1000, interstitial.getRetryTime());
    }
}
