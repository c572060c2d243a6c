/*
 * Plain holder for ad display settings: layout, refresh and timeout intervals, refresh switch and
 * trigger method.
 */
package screen.recorder.modules.entity;

public class AdPolicyData {
    public static final String AD_TRIGGER_CLICK = "click";
    public static final String AD_COVER_IMG_DOWN = "down";

    public String str_ad_layout;
    public int str_ad_refresh_interval;
    public int str_ad_timeout_interval;
    public boolean bool_ad_refresh_enable;
    public String str_ad_trigger_method;
}
