/*
 * A horizontal row of icon views shown as its own overlay window beside the manager's ball. Items
 * are added before showing, and each takes an equal share of the width and is kept by id in
 * insertion order. attachToWindow reads the ball's current point and size to place the window. A
 * touch outside, or closeMenu, detaches it, and release also drops all items.
 */
package screen.recorder.modules.floatview.menu;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;

import screen.recorder.modules.floatview.FloatWindowManager;
import screen.recorder.modules.floatview.floatball.FloatBallView;

/**
 * 悬浮菜单：一排图标，显示在悬浮球旁边；点外面或点某项后关闭。
 */
public class FloatMenuView extends LinearLayout {

    private final FloatWindowManager manager;
    private final FloatMenuLayout layout;
    private final WindowManager.LayoutParams params;
    private final LinkedHashMap<Integer, ImageView> menuMap = new LinkedHashMap<>();
    private WindowManager windowManager;
    private boolean attached;

    public FloatMenuView(Context context, FloatWindowManager manager, FloatMenuLayout layout) {
        super(context);
        this.manager = manager;
        this.layout = layout;
        setOrientation(HORIZONTAL);
        params = FloatBallView.overlayParams(layout.width, layout.height);
        // Without this flag the window never receives ACTION_OUTSIDE, and onTouchEvent could not
        // close the menu on an outside tap.
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    }

    public void clearItems() {
        removeAllViews();
        menuMap.clear();
    }

    public void addItem(final FloatMenuItem item) {
        ImageView view = new ImageView(getContext());
        view.setImageResource(item.iconRes);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.onClick();
            }
        });
        // Zero width with weight 1 splits layout.width evenly; for example, 4 items in 320 px get
        // 80 px each.
        addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        // A repeated id replaces the map entry, but the earlier view stays in the row.
        menuMap.put(item.id, view);
    }

    /**
     * Returns the map itself, so callers see and change the same entries the menu uses.
     */
    public LinkedHashMap<Integer, ImageView> getMenuMap() {
        return menuMap;
    }

    /**
     * Opens beside the ball, on the side with room.
     */
    public void attachToWindow(WindowManager windowManager) {
        if (attached) return;
        this.windowManager = windowManager;
        Point ball = manager.getBallPoint();
        int size = manager.getBallSize();
        // Centres the menu on the ball vertically; for example, ball y 500, size 100 and menu
        // height 60 give y = 520.
        params.y = ball.y + (size - layout.height) / 2;
        // On a 1080 px screen, a ball at x = 0 with size 100 has centre 50 < 540, so the menu
        // starts at x = 100. A ball at x = 980 puts the menu at 980 minus the menu width.
        params.x = ball.x + size / 2 < manager.screenWidth / 2 ? ball.x + size : ball.x - layout.width;
        windowManager.addView(this, params);
        attached = true;
    }

    public void detachFromWindow(WindowManager windowManager) {
        if (!attached) return;
        windowManager.removeViewImmediate(this);
        attached = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            closeMenu();
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void closeMenu() {
        // Before the first attach, windowManager is null and this does nothing.
        if (windowManager != null) detachFromWindow(windowManager);
    }

    public void release() {
        closeMenu();
        clearItems();
    }
}
