/*
 * A 1×1 overlay that ignores touches and is used to measure where overlay windows begin on screen.
 * getStatusBarHeight reports that offset, falling back to the system's status bar dimension.
 */
package screen.recorder.modules.floatview.floatball;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import screen.recorder.modules.floatview.FloatWindowManager;

/**
 * 贴边辅助：一个不可触摸的 1px 透明窗口，用来量出状态栏高度（窗口在屏幕上的起点）。
 */
public class FloatEdgeHelper extends View {

    private final WindowManager.LayoutParams params;
    private boolean attached;

    public FloatEdgeHelper(Context context, FloatWindowManager manager) {
        super(context);
        params = FloatBallView.overlayParams(1, 1);
        // Added on top of the overlay flags so that touches reach whatever lies beneath this
        // pixel.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }

    public void attachToWindow(WindowManager windowManager) {
        if (attached) return;
        windowManager.addView(this, params);
        attached = true;
    }

    public void detachFromWindow(WindowManager windowManager) {
        if (!attached) return;
        windowManager.removeViewImmediate(this);
        attached = false;
    }

    public int getStatusBarHeight() {
        if (attached) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            // A top of zero means the window is not yet laid out or really starts at the screen's
            // top, so the code falls to the resource lookup instead.
            if (location[1] > 0) return location[1];
        }
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Yields 0 when the platform defines no status_bar_height dimension.
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }
}
