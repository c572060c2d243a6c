/*
 * Immutable pixel width and height. FloatMenuView uses them for its overlay window and to position
 * itself beside the ball.
 */
package screen.recorder.modules.floatview.menu;

/**
 * 悬浮菜单尺寸（像素）
 */
public class FloatMenuLayout {
    public final int width;
    public final int height;

    public FloatMenuLayout(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
