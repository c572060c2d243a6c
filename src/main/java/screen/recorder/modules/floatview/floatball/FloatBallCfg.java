/*
 * Bundles the ball's pixel size, icon and starting side, and only autoHide can change after
 * construction. The two-argument constructor defaults the side to RIGHT_CENTER.
 */
package screen.recorder.modules.floatview.floatball;

import android.graphics.drawable.Drawable;

/**
 * 悬浮球配置：尺寸（像素）、图标、初始停靠位置、是否贴边半隐藏
 */
public class FloatBallCfg {
    public enum Gravity {
        LEFT_CENTER, RIGHT_CENTER
    }

    public final int size;
    public final Drawable icon;
    public final Gravity gravity;
    /**
     * False unless setAutoHide is called. When true, FloatBallView.relocate moves the ball half
     * its size past the docked edge.
     */
    public boolean autoHide;

    public FloatBallCfg(int size, Drawable icon, Gravity gravity) {
        this.size = size;
        this.icon = icon;
        this.gravity = gravity;
    }

    public FloatBallCfg(int size, Drawable icon) {
        this(size, icon, Gravity.RIGHT_CENTER);
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }
}
