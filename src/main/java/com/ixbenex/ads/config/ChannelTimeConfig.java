/*
 * Holds a demand key and one integer per channel, each defaulting to 120.
 */
package com.ixbenex.ads.config;

public class ChannelTimeConfig {

    //demand id
    public String key;

    //各渠道对应的数值配置
    public int gp = 120;
    public int ad = 120;
    public int app = 120;
    public int thr = 120;
}
