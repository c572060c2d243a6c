/*
 * Holds one ad id together with its per-channel demand switches.
 */
package com.ixbenex.ads.config;

import java.util.List;

public class ChannelAdPolicyData {

    //广告id
    public String id;
    //该id对应的渠道配置
    public List<ChannelConfig> entities;

}
