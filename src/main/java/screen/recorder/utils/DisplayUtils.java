/*
 * Static helpers for the default display: real pixel size and density, dp-to-pixel conversion,
 * orientation, rotation and status bar height. Size and density come from realMetrics, which reads
 * the default display's full metrics when a window manager is available and otherwise copies the
 * resource metrics.
 */
package screen.recorder.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen size, density and rotation from the real display.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Real metrics cover the whole display, including areas such as system bars that resource
     * metrics can leave out. The fallback copies the resource metrics so callers still get values.
     */
    private static DisplayMetrics realMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            metrics.setTo(context.getResources().getDisplayMetrics());
        }
        return metrics;
    }

    public static int dipToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. For example,
        // 10 dp at density 2.75 is 27.5, plus 0.5 gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        return dipToPx(context, dp);
    }

    public static int getScreenWidth(Context context) {
        return realMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return realMetrics(context).heightPixels;
    }

    /**
     * Reads the configuration rather than comparing width with height, so any orientation other
     * than landscape gives false.
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getDensityDpi(Context context) {
        return realMetrics(context).densityDpi;
    }

    /** Display rotation, one of Surface.ROTATION_*. */
    public static int getRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager it returns 0, which is the same value as Surface.ROTATION_0.
        return wm != null ? wm.getDefaultDisplay().getRotation() : 0;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's status_bar_height dimen by name. An id of 0 means the dimen was
        // not found, so the height is reported as 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Vertical offset for floating views: the status bar height. */
    public static int getVerticalOffset(Context context) {
        return getStatusBarHeight(context);
    }
}
