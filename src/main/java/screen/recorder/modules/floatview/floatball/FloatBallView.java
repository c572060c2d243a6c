/*
 * A draggable overlay ball that keeps its own position in a WindowManager.LayoutParams whose x and
 * y are top-left pixel offsets. The constructor seeds that position from the manager's screen size
 * and the config. A touch either drags the ball or counts as a tap. A drag shows the manager's
 * live bubble, calls startLiveFromBubble when the ball's centre is dropped on that bubble, then
 * docks the ball with relocate. A tap goes through performClick to onTap, which subclasses
 * override. updateLayout only reaches the window after attachToWindow has run. The recording and
 * enabled states only change how refresh tints and fades the icon.
 */
package screen.recorder.modules.floatview.floatball;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import screen.recorder.modules.floatview.FloatViewState;
import screen.recorder.modules.floatview.FloatWindowManager;

/**
 * 悬浮球：可拖动，松手后贴到最近的左右边缘；点击切换菜单。录屏中显示为红色。
 */
public class FloatBallView extends ImageView {

    protected final FloatWindowManager manager;
    protected final FloatBallCfg cfg;
    protected final WindowManager.LayoutParams params;
    private WindowManager windowManager;
    private boolean attached;
    private boolean recording;
    private float downX, downY;
    private int startX, startY;
    private boolean moved;
    private final int touchSlop;

    public FloatBallView(Context context, FloatWindowManager manager, FloatBallCfg cfg) {
        super(context);
        this.manager = manager;
        this.cfg = cfg;
        // The platform's scaled distance a finger must travel before a press counts as a drag
        // rather than a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setImageDrawable(cfg.icon);
        params = overlayParams(cfg.size, cfg.size);
        // Centres the ball vertically; for example, a 1920 px screen and a 120 px ball give y =
        // 900.
        params.y = (manager.screenHeight - cfg.size) / 2;
        // RIGHT_CENTER puts the ball flush with the right edge; on a 1080 px screen with a 120 px
        // ball, x = 960.
        params.x = cfg.gravity == FloatBallCfg.Gravity.LEFT_CENTER ? 0 : manager.screenWidth - cfg.size;
    }

    /**
     * Shared by the ball, the edge helper and the menu. FLAG_NOT_FOCUSABLE keeps key input with
     * the app underneath, and TRANSLUCENT allows transparent pixels.
     */
    public static WindowManager.LayoutParams overlayParams(int width, int height) {
        // TYPE_PHONE is used only below Android O. From O onward, overlays must use
        // TYPE_APPLICATION_OVERLAY.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(width, height, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes params.x and params.y absolute offsets from the top-left corner,
        // which the drag and docking arithmetic relies on.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        return lp;
    }

    public void attachToWindow(WindowManager windowManager) {
        // Repeated calls are ignored, so the view is never added to the window manager twice.
        if (attached) return;
        // Stored so that updateLayout can move the window later.
        this.windowManager = windowManager;
        windowManager.addView(this, params);
        attached = true;
    }

    /**
     * Removes through the manager passed in, not the stored one. The attached flag makes a second
     * call a no-op.
     */
    public void detachFromWindow(WindowManager windowManager) {
        if (!attached) return;
        windowManager.removeViewImmediate(this);
        attached = false;
    }

    public boolean isAttached() {
        return attached;
    }

    public int getSize() {
        return cfg.size;
    }

    public Point getPoint() {
        return new Point(params.x, params.y);
    }

    /**
     * Called when the ball is tapped (not dragged).
     */
    protected void onTap() {
        manager.switchMenu();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                // The window position at touch-down, so that each move is computed from a fixed
                // origin.
                startX = params.x;
                startY = params.y;
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Once the slop is exceeded, moved stays true for the rest of the gesture, so
                // later small moves still drag. With a slop of 8 px, a 5 px move alone does
                // nothing.
                if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    moved = true;
                    manager.setLiveBubbleVisibility(View.VISIBLE);
                    // Uses the total raw offset since touch-down rather than per-event deltas, so
                    // rounding does not accumulate.
                    params.x = startX + (int) dx;
                    params.y = startY + (int) dy;
                    updateLayout();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (moved) {
                    // Dropped with its centre on the live bubble: go live.
                    Point bubble = manager.getLiveBubblePoint();
                    int size = manager.getLiveBubbleSize();
                    // Tests the ball's centre against the bubble's square. With the bubble at
                    // (480, 1800), size 120, and the ball at (470, 1790), size 100, the centre
                    // (520, 1840) lies inside.
                    if (new Rect(bubble.x, bubble.y, bubble.x + size, bubble.y + size)
                            .contains(params.x + cfg.size / 2, params.y + cfg.size / 2)) {
                        manager.startLiveFromBubble();
                    }
                    // The bubble is hidden after every drag, whether or not the drop hit it.
                    manager.setLiveBubbleVisibility(View.GONE);
                    relocate();
                } else if (isEnabled()) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        // Calling the superclass keeps click listeners and accessibility click events working
        // before onTap runs.
        super.performClick();
        onTap();
        return true;
    }

    protected void updateLayout() {
        // Skipped before the first attach, because updateViewLayout needs a view that is already
        // added.
        if (attached && windowManager != null) windowManager.updateViewLayout(this, params);
    }

    /**
     * Keeps the ball on screen and docks it to the nearer side edge (half hidden with autoHide).
     */
    public void relocate() {
        int size = cfg.size;
        // Clamps y into [0, screenHeight - size]; for example, y = -40 becomes 0, and y = 1900
        // with a 1920 px screen and 100 px ball becomes 1820.
        params.y = Math.max(0, Math.min(params.y, manager.screenHeight - size));
        // Chooses the side by the ball's centre. On a 1080 px screen, a 100 px ball at x = 400 has
        // centre 450 < 540, so it docks left.
        boolean left = params.x + size / 2 < manager.screenWidth / 2;
        params.x = left ? 0 : manager.screenWidth - size;
        // With autoHide, x becomes -50 on the left or 1030 on the right for a 100 px ball on a
        // 1080 px screen, leaving half the ball visible.
        if (cfg.autoHide) params.x += left ? -size / 2 : size / 2;
        updateLayout();
    }

    public void refresh() {
        setImageDrawable(cfg.icon);
        // Enabled state is shown as full opacity and disabled as half opacity. The red tint below
        // reflects recording and is independent of enabled state.
        setAlpha(isEnabled() ? 1f : 0.5f);
        if (recording) {
            setColorFilter(Color.RED);
        } else {
            clearColorFilter();
        }
    }

    /**
     * Besides enabling this view, writes the process-wide flag, so every reader sees the last ball
     * that was set.
     */
    public void setActive(boolean active) {
        FloatViewState.active = active;
        setEnabled(active);
        refresh();
    }

    public void onRecordingStart() {
        recording = true;
        refresh();
    }

    public void onRecordingStop() {
        recording = false;
        refresh();
    }
}
