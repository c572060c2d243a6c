/*
 * Wraps the list of per-ad-id channel policies.
 */
package com.ixbenex.ads.config;

import java.util.List;

public class ChannelPolicyData {

    //id对应该id是否展示广告的配置
    public List<ChannelAdPolicyData> entities;
}
