/*
 * Runs the collapsed floating button shown during a live recording. It inflates an icon and a
 * timer label and lets the user drag the button. On release it sorts the button's position into
 * one of nine screen zones and snaps it to that edge. The zone number is passed to the radial menu
 * view, and updateMenuPosition moves the menu's window and arc around the button after each snap.
 * One handler drives both the one-second timer tick and the delayed tuck-then-fade hide steps.
 * setWindowParams has to supply windowParams before the posted startup block runs, because menu
 * placement reads it.
 */
package screen.recorder.modules.live.common.livemenu;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import screen.recorder.R;
import screen.recorder.common.util.EventLogger;
import screen.recorder.modules.player.TimeFormatter;
import screen.recorder.modules.screen.ScreenRecordManager;
import screen.recorder.utils.DisplayUtils;

// 收缩主悬浮窗
public class FloatMainView extends FrameLayout {
    /**
     * Taken from the inflated root layout's declared layout params, not from a measurement, so it
     * is whatever the XML declares, including the MATCH_PARENT or WRAP_CONTENT constants.
     */
    public int viewWidth;
    public int viewHeight;
    private Context context;
    private WindowManager windowManager;
    private FloatWindowHelper windowHelper;
    private ImageView iconView;                 //显示图标
    private TextView timeView;              // 显示计时
    private WindowManager.LayoutParams windowParams;
    /**
     * Window params of the menu view, fetched from the helper with index 1; updateMenuPosition
     * rewrites its x, y and dim amount.
     */
    private WindowManager.LayoutParams menuParams;
    private FloatMenuView menuView;
    private int screenWidth;
    private int screenHeight;
    // 位置1-9：左上、上、右上、左、中、右、左下、下、右下
    private int position = 6;                       //button位置，默认处于右侧中部，6位置
    private boolean portrait = true;                //竖屏
    private boolean dragging = true;                //拖动
    /**
     * Message 0 is the timer tick, and the auto-hide and fade runnables are posted to the same
     * handler.
     */
    private TimeHandler timeHandler = new TimeHandler();
    /**
     * Counted up in 1000 ms steps by the handler, so it reflects only ticks that ran while
     * recording was not paused.
     */
    private int elapsedMillis = 0;

    /**
     * Touch point inside the view at ACTION_DOWN; subtracting it from the raw screen point keeps
     * the grab offset while dragging.
     */
    private float downX;
    private float downY;
    /**
     * Screen coordinates of the latest event, with the status bar height removed from y so they
     * match the window's y.
     */
    private float rawX;
    private float rawY;
    /**
     * Set once a move passes the 20 px threshold; a release with this still false and the menu
     * closed opens the menu.
     */
    private boolean moved = false;

    private boolean positionAdjusted = false;            //位置微调
    /**
     * Every toggleMenu call in this class flips this flag in step; setAddedMenu lets the owner set
     * it directly.
     */
    private boolean menuOpen = false;

    //自动隐藏
    protected Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            dockIconToEdge();
            timeHandler.postDelayed(fadeOutRunnable, 2000);
            if (menuOpen) {
                menuOpen = false;
                menuView.toggleMenu(true, position);
            }
        }
    };
    // 淡出隐藏
    protected Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // setImageAlpha exists from API 16, so older devices fall back to setAlpha.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                iconView.setImageAlpha(128);
            } else {
                iconView.setAlpha(128);
            }
        }
    };

    /**
     * Gets the shared window manager, menu view and menu params from the helper singleton,
     * inflates the layout and starts the 3 s auto-hide countdown. Once the menu view's queue runs,
     * it starts the timer display and opens the menu at the default right-middle zone.
     */
    public FloatMainView(Context ctx) {
        super(ctx);
        context = ctx;
        windowHelper = FloatWindowHelper.getInstance(context);
        windowManager = windowHelper.getWindowManager();
        menuView = windowHelper.getMenuView();

        menuParams = windowHelper.getWindowParams(1);

        LayoutInflater.from(context).inflate(R.layout.live_float_view_main, this);
        View mainLayout = findViewById(R.id.ll_main);
        viewWidth = mainLayout.getLayoutParams().width;
        viewHeight = mainLayout.getLayoutParams().height;

        iconView = (ImageView) findViewById(R.id.iv_main);
        iconView.setVisibility(VISIBLE);
        timeView = (TextView) findViewById(R.id.tv_time);
        timeView.setVisibility(GONE);

        //不透明
        setIconOpaque();

        // Cached here and refreshed only on orientation change; all clamping, docking and zone
        // maths use these values.
        screenWidth = DisplayUtils.getScreenWidth(ctx);
        screenHeight = DisplayUtils.getScreenHeight(ctx);

        //3秒后自动隐藏
        timeHandler.postDelayed(autoHideRunnable, 3000);

        // menuview添加完自己，让它显示出来过渡吧
        menuView.post(new Runnable() {
            @Override
            public void run() {
                // 录制中，开始记时
                showRecordingTime();

                menuView.initMenu();
                menuView.setMenuVisibility(VISIBLE);
                menuView.setVisibility(VISIBLE);
                menuView.toggleMenu(true, position);
                menuOpen = true;
                // Pushes the main window's params first, so the menu is placed relative to them.
                updateWindowLayout(windowHelper.getMainView(), windowParams);
                updateMenuPosition();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        rawX = event.getRawX();
        // Raw y is shifted up by the status bar height so it is in the same space as the window's
        // y.
        rawY = event.getRawY() - DisplayUtils.getStatusBarHeight(context);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Any touch cancels the pending tuck and fade and restores full opacity.
                timeHandler.removeCallbacks(autoHideRunnable);
                timeHandler.removeCallbacks(fadeOutRunnable);

                moved = false;
                dragging = true;
                downX = event.getX();
                downY = event.getY();

                //不透明
                setIconOpaque();

                break;
            case MotionEvent.ACTION_MOVE:
                // Movement counts only past 20 px from the down point on either axis; a 15 px
                // wobble stays a tap.
                if (downY - event.getY() > 20f || downY - event.getY() < -20f
                        || downX - event.getX() > 20f || downX - event.getX() < -20f) {

                    moved = true;
                    // Starting a drag collapses an open menu first.
                    if (menuOpen) {
                        menuOpen = false;
                        menuView.toggleMenu(true, position);
                    }

                    if (dragging) {
                        moveWindow();
                    }

                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The zone is chosen from the window position before snapping, using the
                // thresholds for the current orientation.
                computeEdgePosition();

                //菜单收开
                if (downY - event.getY() > 20f || downY - event.getY() < -20f
                        || downX - event.getX() > 20f || downX - event.getX() < -20f) {
                    // A release far from the down point ends a drag: the menu is left alone and
                    // the down point is reset.
                    downX = 0;
                    downY = 0;
                } else if (menuOpen) {
                    menuOpen = false;
                    menuView.toggleMenu(true, position);
                } else if (!moved) {
                    menuView.setMenuVisibility(VISIBLE);
                    menuView.setVisibility(VISIBLE);
                    menuView.toggleMenu(true, position);
                    menuOpen = true;
                }

                // Snapping comes first so the menu is placed against the final docked coordinates;
                // snapToEdge also restarts the auto-hide countdown.
                snapToEdge();
                updateMenuPosition();

                positionAdjusted = false;
                break;
            // Android delivers ACTION_OUTSIDE only when the window asks to watch outside touches;
            // here it just closes the menu.
            case MotionEvent.ACTION_OUTSIDE:
                if (menuOpen) {
                    menuOpen = false;
                    menuView.toggleMenu(true, position);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns silently when the view or params are missing. If updateViewLayout throws, for
     * instance because the view is not attached yet, it adds the view and updates again.
     */
    private void updateWindowLayout(View view, WindowManager.LayoutParams params) {
        if (view == null) {
            return;
        }

        if (params == null) {
            return;
        }

        try {
            windowManager.updateViewLayout(view, params);
        } catch (Exception e) {
            windowManager.addView(view, params);
            windowManager.updateViewLayout(view, params);
        }
    }

    /**
     * Puts the window's top-left at the finger's screen point minus the grab offset, then clamps
     * it. For example, raw (500, 800) with down (20, 30) gives (480, 770).
     */
    private void moveWindow() {
        windowParams.x = (int) (rawX - downX);
        windowParams.y = (int) (rawY - downY);

        clampWindowPosition();

        View windowView = windowHelper.getMainView();
        updateWindowLayout(windowView, windowParams);
    }

    // 更新菜单位置
    private void updateMenuPosition() {
        // Lines the menu window up with the icon so the zone's corner or edge midpoint coincide,
        // and gives the menu the arc that points away from that edge. For example, zone 4 (left)
        // uses 270 to 450 degrees, the right half-circle. Zone 5 changes only the arc and leaves
        // the menu where it was.
        switch (position) {
            case 1:
                menuParams.x = windowParams.x;
                menuParams.y = windowParams.y;
                menuView.setAngleRange(0.0F, 90.0F, position);
                break;
            case 2:
                menuParams.x = windowParams.x + iconView.getWidth() / 2 - menuView.getWidth() / 2;
                menuParams.y = windowParams.y;
                menuView.setAngleRange(0.0F, 180.0F, position);
                break;
            case 3:
                menuParams.x = windowParams.x - menuView.getWidth() + iconView.getWidth();
                menuParams.y = windowParams.y;
                menuView.setAngleRange(90.0F, 180.0F, position);
                break;
            case 4:
                menuParams.x = windowParams.x + DisplayUtils.dipToPx(context, 5.0F);
                menuParams.y = windowParams.y + iconView.getHeight() / 2 - menuView.getHeight() / 2;

                menuView.setAngleRange(270.0F, 450.0F, position);
                break;
            case 5:
                menuView.setAngleRange(0.0F, 360.0F, position);
                break;
            case 6:
                // Before the menu has been measured its width is 0, so a fixed 385 px from the
                // right screen edge is used instead of the icon-relative formula.
                if (menuView.getWidth() == 0) {
                    menuParams.x = screenWidth - 385;
                } else {
                    // Lines up the right edges of the menu and the icon: x = iconX - menuWidth +
                    // iconWidth.
                    menuParams.x = windowParams.x - menuView.getWidth() + iconView.getWidth();
                }
                menuParams.y = windowParams.y + iconView.getHeight() / 2 - menuView.getHeight() / 2;

                menuView.setAngleRange(90.0F, 270.0F, position);
                break;
            case 7:
                menuParams.x = windowParams.x;
                menuParams.y = windowParams.y - menuView.getHeight() + iconView.getHeight();

                menuView.setAngleRange(270.0F, 360.0F, position);
                break;
            case 8:
                menuParams.x = windowParams.x + iconView.getWidth() / 2 - menuView.getWidth() / 2;
                menuParams.y = windowParams.y - menuView.getHeight() + iconView.getHeight();

                menuView.setAngleRange(180.0F, 360.0F, position);
                break;
            case 9:
                menuParams.x = windowParams.x - menuView.getWidth() + iconView.getWidth();
                menuParams.y = windowParams.y - menuView.getHeight() + iconView.getHeight();

                menuView.setAngleRange(180.0F, 270.0F, position);
                break;
            default:
                break;
        }

        // Uses a 0.4 dim while the menu is open and none when it is closed.
        if (menuOpen) {
            menuParams.dimAmount = 0.4f;
        } else {
            menuParams.dimAmount = 0f;
        }

        updateWindowLayout(menuView, menuParams);
    }

    //剪切
    private void clampWindowPosition() {
        // Keeps the whole icon on screen: x stays within 0 to screenWidth - iconWidth, and y
        // within 0 to screenHeight - iconHeight.
        if (windowParams.x >= screenWidth - iconView.getWidth()) {
            windowParams.x = screenWidth - iconView.getWidth();
        } else if (windowParams.x < 0) {
            windowParams.x = 0;
        }

        if (windowParams.y > screenHeight - iconView.getHeight()) {
            windowParams.y = screenHeight - iconView.getHeight();
        } else if (windowParams.y < 0) {
            windowParams.y = 0;
        }
    }

    /**
     * Restarts the auto-hide countdown with 5 s when the menu is open and 3 s otherwise; it does
     * nothing before the main view exists.
     */
    private void scheduleAutoHide() {
        View windowView = windowHelper.getMainView();
        if (windowView == null) {
            return;
        }
        if (timeHandler != null) {
            timeHandler.removeCallbacks(autoHideRunnable);
            if (menuOpen) {
                timeHandler.postDelayed(autoHideRunnable, 5000);
            } else {
                timeHandler.postDelayed(autoHideRunnable, 3000);
            }
            return;
        }
    }

    /**
     * Restores full icon alpha (255), undoing the fade.
     */
    private void setIconOpaque() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            iconView.setImageAlpha(0xFF);
        } else {
            iconView.setAlpha(0xFF);
        }
    }

    // 计算最终边缘位置
    private void computeEdgePosition() {
        // Splits the screen into a 3x3 grid by the window's top-left point. It tests the left or
        // right half first, then the top, middle or bottom band, then corner versus edge inside
        // the top and bottom bands.
        int posX = windowParams.x;
        int posY = windowParams.y;

        if (portrait) {
            // Portrait uses a top band below height/7, a bottom band below 4/5 height, and corners
            // in the outer thirds. For example, on 1080x1920 the point (900, 100) is in the right
            // half, 100 < 274 and 900 >= 720, so it is zone 3.
            if (posX <= screenWidth / 2) {
                if (posY < screenHeight / 7) {
                    if (posX < screenWidth / 3) {
                        position = 1;
                    } else {
                        position = 2;
                    }
                } else if (posY >= screenHeight / 7 && posY <= screenHeight * 4 / 5) {
                    position = 4;
                } else {
                    if (posX < screenWidth / 3) {
                        position = 7;
                    } else {
                        position = 8;
                    }
                }
            } else {
                if (posY < screenHeight / 7) {
                    if (posX < screenWidth * 2 / 3) {
                        position = 2;
                    } else {
                        position = 3;
                    }
                } else if (posY >= screenHeight / 7 && posY <= screenHeight * 4 / 5) {
                    position = 6;
                } else {
                    if (posX < screenWidth * 2 / 3) {
                        position = 8;
                    } else {
                        position = 9;
                    }
                }
            }
        } else {
            // Landscape uses bands at height/5 and 5/7, with corners left of width/7 or from 5/6
            // of the width rightward.
            if (posX <= screenWidth / 2) {
                if (posY < screenHeight / 5) {
                    if (posX < screenWidth / 7) {
                        position = 1;
                    } else {
                        position = 2;
                    }
                } else if (posY >= screenHeight / 5 && posY <= screenHeight * 5 / 7) {
                    position = 4;
                } else {
                    if (posX < screenWidth / 7) {
                        position = 7;
                    } else {
                        position = 8;
                    }
                }
            } else {
                if (posY < screenHeight / 5) {
                    if (posX < screenWidth * 5 / 6) {
                        position = 2;
                    } else {
                        position = 3;
                    }
                } else if (posY >= screenHeight / 5 && posY <= screenHeight * 5 / 7) {
                    position = 6;
                } else {
                    if (posX < screenWidth * 5 / 6) {
                        position = 8;
                    } else {
                        position = 9;
                    }
                }
            }
        }
    }

    // 停靠边缘
    private void dockIconToEdge() {
        // Pushes the icon 25 dp past its zone's edge so part of it sits off screen, changing only
        // the axis that edge fixes; zone 5 is left in place.
        switch (position) {
            case 1:
                windowParams.y = DisplayUtils.dipToPx(context, -25.0F);
                break;
            case 2:
                windowParams.y = DisplayUtils.dipToPx(context, -25.0F);
                break;
            case 3:
                windowParams.y = DisplayUtils.dipToPx(context, -25.0F);
                break;
            case 4:
                windowParams.x = DisplayUtils.dipToPx(context, -25.0F);
                break;
            case 6:
                windowParams.x = screenWidth - iconView.getWidth() + DisplayUtils.dipToPx(context, 25.0F);
                break;
            case 7:
                windowParams.y = screenHeight - iconView.getHeight() + DisplayUtils.dipToPx(context, 25.0F);
                break;
            case 8:
                windowParams.y = screenHeight - iconView.getHeight() + DisplayUtils.dipToPx(context, 25.0F);
                break;
            case 9:
                windowParams.y = screenHeight - iconView.getHeight() + DisplayUtils.dipToPx(context, 25.0F);
                break;
            default:
                break;
        }
        if (menuOpen) {
            windowParams.dimAmount = 0f;
        }

        updateWindowLayout(windowHelper.getMainView(), windowParams);

        positionAdjusted = true;
    }

    // 停靠边缘
    public void snapToEdge() {
        // Moves the icon flush to its zone's edge, changing only the axis that edge fixes, then
        // restarts the auto-hide countdown.
        View windowView = windowHelper.getMainView();
        if (windowView == null) {
            return;
        }

        switch (position) {
            case 1:
            case 2:
            case 3:
                windowParams.y = 0;
                break;
            case 4:
                windowParams.x = 0;
                break;
            case 6:
                windowParams.x = screenWidth - iconView.getWidth();
                break;
            case 7:
            case 8:
            case 9:
                windowParams.y = screenHeight - iconView.getHeight();
                break;
            default:
                break;
        }

        updateWindowLayout(windowHelper.getMainView(), windowParams);
        scheduleAutoHide();
    }

    // 显示录制后计时
    public void showRecordingTime() {
        // Swaps the icon for the timer text, resets the count and sends the first tick at once;
        // each tick then reposts itself every second.
        if (timeHandler != null) {
            iconView.setVisibility(INVISIBLE);

            elapsedMillis = 0;
            timeView.setVisibility(VISIBLE);
            timeHandler.sendEmptyMessage(0);
            Log.d("LiveFloatMainView", "refreshRecordingTime  send msg...");
        }
    }

    // 停止录制，停止记录监视时间
    public void hideRecordingTime() {
        // Stops the tick loop and clears and hides the timer. It logs the counted time as a
        // live_done_time event, resets the count and shows the icon again.
        Log.d("LiveFloatMainView", "removeRecordingTime  enter...");

        if (timeHandler != null) {
            if (timeHandler.hasMessages(0)) {
                timeHandler.removeMessages(0);
            }
        }
        if (timeView != null) {
            timeView.setText("");
            timeView.setVisibility(GONE);
        }

        Bundle bundle = new Bundle();
        bundle.putString("live_time", TimeFormatter.formatTime(elapsedMillis));
        EventLogger.logEvent(context, "live_done_time", bundle);
        elapsedMillis = 0;

        iconView.setVisibility(VISIBLE);
    }

    public int getPosition() {
        return position;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // On rotation it refreshes the cached screen size and orientation flag, resets the button
        // to the right-middle zone and re-docks both windows. Exceptions are only printed.
        super.onConfigurationChanged(newConfig);

        if (newConfig == null) {
            return;
        }

        try {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    portrait = false;
                    screenWidth = DisplayUtils.getScreenWidth(context);
                    screenHeight = DisplayUtils.getScreenHeight(context);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    portrait = true;
                    screenWidth = DisplayUtils.getScreenWidth(context);
                    screenHeight = DisplayUtils.getScreenHeight(context);
                    break;


                default:
                    break;
            }

            // Forces zone 6 so the snap moves x to the right edge; y is set here because
            // snapToEdge leaves it unchanged for that zone.
            position = 6;

            windowParams.y = screenHeight * 3 / 4 - DisplayUtils.getVerticalOffset(context);

            snapToEdge();
            updateMenuPosition();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lets the owner sync the open flag with the menu without calling toggleMenu.
     */
    public void setAddedMenu(boolean added) {
        menuOpen = added;
    }

    /**
     * The params object is mutated in place by every move, snap and dock in this class.
     */
    public void setWindowParams(WindowManager.LayoutParams params) {
        windowParams = params;
    }

    /**
     * Adds one second per tick unless the recorder reports a pause, and always reschedules itself
     * 1 s later. The loop runs until hideRecordingTime removes message 0.
     */
    private class TimeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (timeView != null && !ScreenRecordManager.getInstance(context).isPaused()) {
                        elapsedMillis += 1000;
                        timeView.setText(TimeFormatter.formatTime(elapsedMillis));
                    }
                    timeHandler.sendEmptyMessageDelayed(0, 1000);
                    break;
                default:
                    break;
            }
        }


    }
}
