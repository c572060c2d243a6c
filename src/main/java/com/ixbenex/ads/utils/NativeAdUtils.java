/*
 * Applies policies held by the MavlAdManager singleton, looked up by ad id, to a native ad
 * builder: demand keys switched off for the install channel are excluded, and the clickability of
 * title, description, main image and icon is set. Each method has a twin for
 * MoPubNativeAdLoader.Builder with the same logic, and an ad id with no policy leaves the builder
 * unchanged.
 */
package com.ixbenex.ads.utils;

import android.content.Context;

import com.ixbenex.ads.MavlAdManager;
import com.ixbenex.ads.config.ChannelAdPolicyData;
import com.ixbenex.ads.config.ChannelConfig;
import com.ixbenex.ads.config.NativeClickConfig;
import com.mopub.nativeads.MoPubNativeAd;
import com.mopub.nativeads.MoPubNativeAdLoader;

import java.util.List;

public class NativeAdUtils {

    /**
     * Each entry whose switch for the current channel is false has its key excluded; e.g. an entry
     * with key "x" and gp false is excluded on channel 10001 or any unlisted channel, while
     * enabled entries leave the builder alone.
     */
    public static void filterChannelDemand(Context context, MoPubNativeAd.Builder builder, String adId) {
        ChannelAdPolicyData adPolicyData = MavlAdManager.getInstance()
                .getNativeChannelPolicy().get(adId);

        if (adPolicyData != null && adPolicyData.entities != null) {
            List<ChannelConfig> configList = adPolicyData.entities;

            for (ChannelConfig config : configList) {
                if (!ChannelUtils.isEnableByChannel(context, config)) builder.addExcludeClass(config.key);
            }
        }
    }

    /**
     * Same rule as the MoPubNativeAd.Builder version, applied to the loader builder.
     */
    public static void filterChannelDemand(Context context, MoPubNativeAdLoader.Builder builder, String adId) {

        ChannelAdPolicyData adPolicyData = MavlAdManager.getInstance()
                .getNativeChannelPolicy().get(adId);

        if (adPolicyData != null && adPolicyData.entities != null) {
            List<ChannelConfig> configList = adPolicyData.entities;

            for (ChannelConfig config : configList) {
                if (!ChannelUtils.isEnableByChannel(context, config)) builder.addExcludeClass(config.key);
            }
        }
    }

    /**
     * All four switches are set together, and only when the ad id has a click config.
     */
    public static void filterClickable(MoPubNativeAd.Builder builder, String adId) {
        NativeClickConfig clickConfig = MavlAdManager.getInstance()
                .getNativePolicy().get(adId);

        if (clickConfig != null) {

            builder.titleClickable(clickConfig.title_enable);
            builder.descClickable(clickConfig.description_enable);
            builder.mainImageClickable(clickConfig.main_image_enable);
            builder.iconClickable(clickConfig.icon_image_enable);
        }
    }

    /**
     * Same as the MoPubNativeAd.Builder version, for the loader builder.
     */
    public static void filterClickable(MoPubNativeAdLoader.Builder builder, String adId) {
        NativeClickConfig clickConfig = MavlAdManager.getInstance()
                .getNativePolicy().get(adId);

        if (clickConfig != null) {

            builder.titleClickable(clickConfig.title_enable);
            builder.descClickable(clickConfig.description_enable);
            builder.mainImageClickable(clickConfig.main_image_enable);
            builder.iconClickable(clickConfig.icon_image_enable);
        }
    }
}
