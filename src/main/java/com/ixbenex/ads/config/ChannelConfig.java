package com.ixbenex.ads.config;

/**
 * On/off flags per channel for one demand key; all default off.
 */
public class ChannelConfig {

    //demand id
    public String key;

    //各渠道开关,false: disable, true: enable
    public boolean gp = false;
    public boolean ad = false;
    public boolean app = false;
    public boolean thr = false;
}
