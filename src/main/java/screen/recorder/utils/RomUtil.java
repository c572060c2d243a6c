/*
 * Detects vendor ROMs from system properties. MIUI is reported when its version property is
 * non-empty. Flyme is reported when the build display id, with Build.DISPLAY as the default,
 * contains "flyme" in any case. The two overlay-toast checks only forward to these.
 */
package screen.recorder.utils;

import android.os.Build;
import android.text.TextUtils;

import screen.recorder.common.util.SystemProperties;

/**
 * Vendor ROM checks (MIUI, Flyme), whose overlays and toasts behave differently.
 */
public final class RomUtil {

    private RomUtil() {
    }

    public static boolean isMiui() {
        return !TextUtils.isEmpty(SystemProperties.getInstance().getString("ro.miui.ui.version.name", ""));
    }

    public static boolean isFlyme() {
        String display = SystemProperties.getInstance().getString("ro.build.display.id", Build.DISPLAY);
        return display != null && display.toLowerCase().contains("flyme");
    }

    public static boolean isOverlayToastRom() {
        return isMiui();
    }

    public static boolean isOverlayToastVendorRom() {
        return isFlyme();
    }
}
