package com.ixbenex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.base.sdk.receiver.InstallReferrerReceiver;
import com.ixbenex.ads.config.ChannelAdPolicyData;
import com.ixbenex.ads.config.NativeClickConfig;
import com.ixbenex.ads.utils.AdParser;
import com.ixbenex.ads.utils.NativeAdUtils;
import com.ixbenex.common.MavlSdkManager;
import com.mopub.nativeads.MoPubNativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The ad layer as the app's start-up joins it: remote-config policies, channel filter, retries. */
@RunWith(RobolectricTestRunner.class)
public class AdsLayerTest {

    /** Records the demands the channel filter excludes. */
    static class RecordingBuilder extends MoPubNativeAd.Builder {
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
        NativeClickConfig click = MavlAdManager.getInstance().getNativePolicy().get("ad_unit_video_edit_result_native");
        assertFalse(click.description_enable);
        assertTrue(click.title_enable);
        ChannelAdPolicyData channel = MavlAdManager.getInstance().getNativeChannelPolicy().get("YOUR_MOPUB_AD_UNIT_ID");
        assertEquals(2, channel.entities.size());
    }

    @Test
    public void channelFilterExcludesOnlyDemandsOffForTheInstallChannel() {
        Context context = RuntimeEnvironment.getApplication();
        RecordingBuilder gp = new RecordingBuilder();
        NativeAdUtils.filterChannelDemand(context, gp, "YOUR_MOPUB_AD_UNIT_ID");
        assertTrue(gp.excluded.isEmpty());

        // An "ad" channel install (10003): the Facebook demand is off there.
        new InstallReferrerReceiver().onReceive(context,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=x&channel=10003"));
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
        assertNull(list.get(0));
        assertNull(list.get(1).entities);
        assertEquals("d", list.get(2).entities.get(0).key);
        assertTrue(list.get(2).entities.get(0).gp);
        assertFalse(list.get(2).entities.get(0).app);
        // Click items: absent flags are on.
        NativeClickConfig click = AdParser.parseNativeClickConfigList("{\"entities\":[{\"id\":\"a\",\"title_enable\":false}]}").get(0);
        assertFalse(click.title_enable);
        assertTrue(click.icon_image_enable);
        assertNull(AdParser.parseNativeClickConfigList("{}"));

        // A policy without entities leaves the builder alone.
        MavlAdManager.getInstance().getNativeChannelPolicy().put("x", list.get(1));
        RecordingBuilder builder = new RecordingBuilder();
        NativeAdUtils.filterChannelDemand(RuntimeEnvironment.getApplication(), builder, "x");
        assertTrue(builder.excluded.isEmpty());
    }

    @Test
    public void interstitialSlotRetriesWithBackoffThenStops() {
        AdConfig.AdItemConfig slot = new AdConfig.AdItemConfig("retry_slot", AdConfig.TYPE_INTERSTITIAL, 1, null, null);
        final int[] failures = {0};
        final AdListener listener = new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                failures[0]++;
            }
        };
        AdLoadHelper.loadCacheAd(slot);
        assertNull(AdLoadHelper.getAd(slot, itemConfig -> listener));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures[0]);

        int[] waits = {3, 5, 25, 60};
        for (int i = 0; i < waits.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(waits[i]).minusMillis(1));
            assertEquals(i + 1, failures[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(i + 2, failures[0]);
        }
        // The last failure after the 300 s wait ends the retries without a report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(5, failures[0]);
        AdLoadHelper.destroyAd(slot);
    }
}
