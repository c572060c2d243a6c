/*
 * Constant ad slot definitions: three interstitial slots and one native slot, each built from a
 * unit name, a type and a third argument of 1. Only the native slot carries an AdViewBinder, which
 * names the layout and view ids its ad is bound into; the interstitials pass null.
 */
package screen.recorder.utils;

import com.ixbenex.ads.AdConfig;
import com.ixbenex.ads.entity.AdViewBinder;

import screen.recorder.R;

/**
 * The app's ad slots handed to AdLoadHelper. Screens compare them by identity.
 */
public class LocalAdConfig {

    /**
     * Each slot is a single shared instance because screens match slots by reference. A new
     * AdItemConfig with the same unit name would not match.
     */
    public static final AdConfig.AdItemConfig ENUM_SCREEN_FULL_RECORD_RESULT =
            new AdConfig.AdItemConfig("ad_unit_record_result_full", AdConfig.TYPE_INTERSTITIAL, 1, null, null);

    public static final AdConfig.AdItemConfig ENUM_SCREEN_FULL_VIDEO_EDIT_RESULT_PLAY_VIDEO =
            new AdConfig.AdItemConfig("ad_unit_video_edit_result_full", AdConfig.TYPE_INTERSTITIAL, 1, null, null);

    public static final AdConfig.AdItemConfig ENUM_SCREEN_FULL_VIDEO_EDIT_LOADING =
            new AdConfig.AdItemConfig("ad_unit_video_edit_loading_full", AdConfig.TYPE_INTERSTITIAL, 1, null, null);

    public static final AdConfig.AdItemConfig ENUM_SCREEN_VIDEO_EDIT_RESULT_NATIVE =
            new AdConfig.AdItemConfig("ad_unit_video_edit_result_native", AdConfig.TYPE_NATIVE, 1,
                    new AdViewBinder(R.layout.video_play_native_ad, 0, R.id.icon_image, R.id.ad_title,
                            R.id.ad_desc, R.id.ad_click_action, R.id.ad_choice), null);
}
