/*
 * A process-wide singleton holding the application context, the WindowManager and the two overlay
 * windows of the live float. show adds the menu window and then the icon window, each with lazily
 * built LayoutParams. hide removes both and discards the views and parameters, so the next show
 * rebuilds them with default positions.
 */
package screen.recorder.modules.live.common.livemenu;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import screen.recorder.utils.DisplayUtils;
import screen.recorder.utils.PermissionHelper;

/**
 * Owns the two overlay windows of a running live: the floating icon with the live time
 * (FloatMainView) and its arc menu (FloatMenuView).
 */
public class FloatWindowHelper {
    private static FloatWindowHelper instance;

    private final Context context;
    private final WindowManager windowManager;
    private FloatMenuView menuView;
    private FloatMainView mainView;
    private WindowManager.LayoutParams mainParams;
    private WindowManager.LayoutParams menuParams;

    private FloatWindowHelper(Context context) {
        // Only the application context is kept, so this long-lived singleton does not hold on to
        // the caller's activity.
        this.context = context.getApplicationContext();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static synchronized FloatWindowHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FloatWindowHelper(context);
        }
        return instance;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public FloatMenuView getMenuView() {
        // Created on demand. After hide clears it, the next call builds a fresh view that has not
        // yet run initMenu.
        if (menuView == null) {
            menuView = new FloatMenuView(context);
        }
        return menuView;
    }

    public View getMainView() {
        return mainView;
    }

    /** type 1 is the menu window, any other the icon window. */
    public WindowManager.LayoutParams getWindowParams(int type) {
        // Each window's parameters are built once and then reused, so changes a view makes to them
        // persist until hide.
        if (type == 1) {
            if (menuParams == null) {
                menuParams = createParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            return menuParams;
        }
        if (mainParams == null) {
            mainParams = createParams(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
            // Places the icon window at x equal to the full screen width, three quarters of the
            // way down. On a 1080 × 1920 screen that is (1080, 1440).
            mainParams.x = DisplayUtils.getScreenWidth(context);
            mainParams.y = DisplayUtils.getScreenHeight(context) * 3 / 4;
        }
        return mainParams;
    }

    private static WindowManager.LayoutParams createParams(int flags) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ALERT is used only before Android O. From O onward, overlays must use
        // TYPE_APPLICATION_OVERLAY.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.flags = flags;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return params;
    }

    /** Adds the menu window, then the icon window; the icon opens the menu once both are laid out. */
    public void show() {
        // Returns early when the float is already shown or overlays are not permitted, so the
        // views are never added twice.
        if (mainView != null || !PermissionHelper.canDrawOverlays(context)) {
            return;
        }
        windowManager.addView(getMenuView(), getWindowParams(1));
        mainView = new FloatMainView(context);
        // The view is given the same params object it is added with, so the view and this helper
        // share one window position.
        mainView.setWindowParams(getWindowParams(0));
        windowManager.addView(mainView, getWindowParams(0));
    }

    public void hide() {
        if (mainView == null) {
            return;
        }
        // Stopped before removal. After hide, mainView is null and show is the only way back.
        mainView.hideRecordingTime();
        windowManager.removeView(mainView);
        windowManager.removeView(menuView);
        mainView = null;
        menuView = null;
        // Clearing the params means the next show starts the icon again at its default position.
        mainParams = null;
        menuParams = null;
    }
}
