package screen.recorder.common.guide;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Decides which guide pages apply: the float-window pages need the overlay permission.
 */
public class GuideConditions {

    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean shouldShowFloatGuide(Context context) {
        return hasOverlayPermission(context);
    }
}
