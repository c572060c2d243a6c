/*
 * Abstract menu entry. Subclasses supply onClick, id keys the entry's view in FloatMenuView's map,
 * and iconRes is the drawable resource shown for it.
 */
package screen.recorder.modules.floatview.menu;

/**
 * 悬浮菜单项：id 与图标，点击时回调 onClick
 */
public abstract class FloatMenuItem {
    public final int id;
    public final int iconRes;

    public FloatMenuItem(int id, int iconRes) {
        this.id = id;
        this.iconRes = iconRes;
    }

    public abstract void onClick();
}
