/*
 * Picks one of four per-channel fields of a config by the install channel code, sending any
 * unlisted code to the gp field.
 */
package com.ixbenex.ads.utils;

import android.content.Context;

import com.base.sdk.receiver.InstallReferrerReceiver;
import com.ixbenex.ads.config.ChannelConfig;
import com.ixbenex.ads.config.ChannelTimeConfig;

/**
 * Chooses the configured value matching the channel from InstallReferrerReceiver.getChannel.
 */
public class ChannelUtils {

    /**
     * Returns -1 only when parsing yields no config, that is for empty or non-object JSON; e.g.
     * {"ad":30} gives 30 on channel 10003 and the default 120 on channel 10002.
     */
    public static int getIntegerByChannel(Context context, String json) {

        int channel = InstallReferrerReceiver.getChannel(context);
        ChannelTimeConfig config = AdParser.parseChannelTimeConfig(json);

        if (config != null) {
            switch (channel) {
                // The default label shares this branch, so an unknown channel such as 0 reads gp.
                case 10001:
                default:
                    return config.gp;

                case 10002:
                    return config.app;

                case 10003:
                    return config.ad;

                case 20000:
                    return config.thr;
            }
        }

        return -1;
    }
    /**
     * Empty or non-object JSON parses to a null config and so gives false.
     */
    public static boolean isEnableByChannel(Context context, String json) {
        return isEnableByChannel(context, AdParser.parseChannelConfig(json));
    }

    public static boolean isEnableByChannel(Context context, ChannelConfig config) {

        int channel = InstallReferrerReceiver.getChannel(context);

        if (config != null) {
            switch (channel) {
                case 10001:
                default:
                    return config.gp;

                case 10002:
                    return config.app;

                case 10003:
                    return config.ad;

                case 20000:
                    return config.thr;
            }
        }

        return false;
    }
}
