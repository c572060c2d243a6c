/*
 * Manages the recorder's overlay windows: a floating ball, an idle menu, a recording menu, an edge
 * helper, a live-stream menu beside the ball and a live bubble. A lazily created singleton builds
 * every view and both menus in its constructor. showFloatWindow attaches the ball and registers
 * for EventBus events, and dismiss detaches everything, unregisters and clears the singleton. Menu
 * clicks call ScreenRecordManager, whose recording and screenshot events come back to the
 * handlers; these reshow or hide the overlays, swap the pause icon, toggle the shake detector and
 * release float-window sessions. Several display paths do nothing without overlay permission.
 */
package screen.recorder.modules.floatview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.Thirdparty.FloatCountDownManager;
import screen.recorder.common.guide.GuideConditions;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.common.util.ProStatus;
import screen.recorder.dao.StorageUtils;
import screen.recorder.modules.event.RecordingCompleted;
import screen.recorder.modules.event.RecordingError;
import screen.recorder.modules.event.RecordingPause;
import screen.recorder.modules.event.RecordingPrepareReady;
import screen.recorder.modules.event.RecordingServiceConnected;
import screen.recorder.modules.event.RecordingStart;
import screen.recorder.modules.event.RecordingStop;
import screen.recorder.modules.event.ScreenShotCompleted;
import screen.recorder.modules.event.ScreenShotError;
import screen.recorder.modules.floatview.menu.FloatMenuItem;
import screen.recorder.modules.floatview.menu.FloatMenuLayout;
import screen.recorder.modules.floatview.menu.FloatMenuView;
import screen.recorder.modules.floatview.utils.DisplayUtil;
import screen.recorder.modules.floatview.floatball.FloatBallCfg;
import screen.recorder.modules.floatview.floatball.FloatBallView;
import screen.recorder.modules.floatview.floatball.FloatEdgeHelper;
import screen.recorder.modules.floatview.floatball.FloatLiveMenuView;
import screen.recorder.modules.floatview.floatball.LiveBubbleView;
import screen.recorder.modules.live.platforms.SelectPlatformsActivity;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.modules.main.MainActivity;
import screen.recorder.modules.screen.ParameterSettingActivity;
import screen.recorder.modules.screen.ScreenRecordManager;
import screen.recorder.modules.screen.ToolsActivity;
import screen.recorder.sdk.utils.ActivityNavigator;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.ShakeDetector;

/**
 * 悬浮球、悬浮菜单和直播气泡窗口管理
 */
public class FloatWindowManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads; dismiss sets it back to null.
     */
    private static volatile FloatWindowManager instance;

    /**
     * Always the application context, so the long-lived singleton does not hold an Activity; every
     * ScreenRecordManager, preference and toast call goes through it.
     */
    private Context appContext;
    private WindowManager windowManager;
    private FloatBallView ballView;
    private FloatLiveMenuView liveMenuView;
    private LiveBubbleView liveBubbleView;
    /**
     * Guards showFloatWindow and dismiss so that repeated calls are no-ops.
     */
    private boolean ballShown = false;       // 是否显示悬浮球
    /**
     * Set by showLiveMenu and cleared by hideLiveMenu. showFloatViews attaches and detaches
     * liveMenuView without touching it, so the flag can be true while the view is detached, which
     * showLiveMenu checks for.
     */
    private boolean liveMenuShown = false;   // 是否显示yutube直播依附悬浮球

    /**
     * Source lists for the two menus. The menu views are refilled from them by showMainMenu and
     * showSecondaryMenu, and switchMenu treats an empty list as no menu.
     */
    private List<FloatMenuItem> mainMenuItems = new ArrayList<>();
    private List<FloatMenuItem> secondaryMenuItems = new ArrayList<>();

    /**
     * Shown by switchMenu when not recording; secondaryMenuView is shown instead while recording,
     * and its item 1004 is the pause button whose icon the event handlers swap.
     */
    private FloatMenuView mainMenuView;
    private FloatMenuView secondaryMenuView;

    /**
     * Attached just before the ball whenever the ball shows and detached with it; also supplies
     * getStatusBarHeight.
     */
    private FloatEdgeHelper floatEdgeHelper;
    public int edgeHelper;

    /**
     * Refreshed by updateScreenSize at construction and on every configuration change.
     */
    public int screenWidth;//全屏宽
    public int screenHeight;//全屏高
    public int lastOrientation;

    /**
     * Builds all configs and views once. The ball and live menu share a 44 dp size and the same
     * drawable but sit at opposite edges, right centre and left centre. The bubble is 100 dp, and
     * both menu views share one 180 x 36 dp layout. None of them auto-hide.
     */
    private FloatWindowManager(Context context) {
        appContext = context.getApplicationContext();

        int ballSize = DisplayUtil.dip2px(appContext, 44.0F);
        Drawable ballBg = appContext.getDrawable(R.drawable.ic_notification_delete_orange);
        FloatBallCfg ballCfg = new FloatBallCfg(ballSize, ballBg, FloatBallCfg.Gravity.RIGHT_CENTER);
        ballCfg.setAutoHide(false);
        FloatBallCfg liveMenuCfg = new FloatBallCfg(ballSize, ballBg, FloatBallCfg.Gravity.LEFT_CENTER);
        liveMenuCfg.setAutoHide(false);
        int liveBubbleSize = DisplayUtil.dip2px(appContext, 100.0F);
        Drawable liveBubbleBg = appContext.getDrawable(R.drawable.ic_notification_delete_orange);
        FloatBallCfg liveBubbleCfg = new FloatBallCfg(liveBubbleSize, liveBubbleBg);
        liveBubbleCfg.setAutoHide(false);
        int menuWidth = DisplayUtil.dip2px(appContext, 180.0F);
        int menuHeight = DisplayUtil.dip2px(appContext, 36.0F);
        FloatMenuLayout menuCfg = new FloatMenuLayout(menuWidth, menuHeight);
        FloatViewState.active = false;
        // windowManager must be fetched before updateScreenSize, which reads its default display.
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        updateScreenSize();
        // Every view gets this manager as a back reference.
        ballView = new FloatBallView(appContext, this, ballCfg);
        liveMenuView = new FloatLiveMenuView(appContext, this, liveMenuCfg);
        liveBubbleView = new LiveBubbleView(appContext, this, liveBubbleCfg);
        mainMenuView = new FloatMenuView(appContext, this, menuCfg);
        secondaryMenuView = new FloatMenuView(appContext, this, menuCfg);
        floatEdgeHelper = new FloatEdgeHelper(appContext, this);
        // The menus are built last because filling them needs mainMenuView and secondaryMenuView
        // to exist already.
        buildMainMenu();
        buildPauseMenu();
    }

    /**
     * The argument is used only on the first call, or the first after dismiss; later calls return
     * the existing manager whatever context is passed.
     */
    public static FloatWindowManager getInstance(Context appContext) {
        if (instance == null) {
            synchronized (FloatWindowManager.class) {
                if (instance == null) {
                    instance = new FloatWindowManager(appContext.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Clears before re-adding, so calling showMainMenu repeatedly rebuilds the menu rather than
     * duplicating items; item order follows the list.
     */
    private void fillMainMenu() {
        mainMenuView.clearItems();
        for (FloatMenuItem item : mainMenuItems) {
            mainMenuView.addItem(item);
        }
    }

    private void fillSecondaryMenu() {
        secondaryMenuView.clearItems();
        for (FloatMenuItem item : secondaryMenuItems) {
            secondaryMenuView.addItem(item);
        }
    }

    /**
     * Main menu, in order: record (1000), screenshot (1001), tools (1002) and home (1003). Each is
     * an anonymous FloatMenuItem whose onClick holds its behaviour.
     */
    private void buildMainMenu() {
        FloatMenuItem recorder = new FloatMenuItem(1000, R.drawable.ic_notification_record_orange) {
            @Override
            public void onClick() {
                // Refuses to record when storage is unmounted or when the available size divided
                // by 1024*1024 is 100 or less. For example, 104,857,600 gives exactly 100 and is
                // refused, while 105,906,176 gives 101 and passes.
                if (!StorageUtils.isSdCardMounted() || StorageUtils.getAvailableStorageSize() / (1024 * 1024) <= 100) {
                    ScreenRecordManager.getInstance(appContext).onLowStorage(appContext);
                    return;
                }

                // A running YouTube live stream blocks recording; a toast explains and nothing
                // else changes.
                if (YoutubeManager.getInstance(appContext).isLiving()) {
                    Toast.makeText(appContext, appContext.getString(R.string.ytb_live_use_screen), Toast.LENGTH_SHORT).show();
                    return;
                }

                // If a recording is already running, the click is ignored. Otherwise the overlays
                // are removed, action type 0 and the float-window origin are recorded, and prepare
                // starts; the flow continues in the RecordingPrepareReady handler.
                if (!ScreenRecordManager.getInstance(appContext).isRecording()) {
                    showFloatViews(false);
                    ScreenRecordManager.getInstance(appContext).setActionType(0);
                    ScreenRecordManager.getInstance(appContext).setFromFloatWindow(true);
                    ScreenRecordManager.getInstance(appContext).prepare(appContext);
                    EventLogger.logEvent(appContext, "floating_window_recorder");
                }
            }
        };
        FloatMenuItem screenshotItem = new FloatMenuItem(1001, R.drawable.ic_notification_screenshot_orange) {
            @Override
            public void onClick() {
                // The origin flag is set before either branch so the screenshot handlers later
                // finish and release the session. While recording, the capture happens at once;
                // otherwise the session is prepared with action type 1, and RecordingPrepareReady
                // case 1 takes the shot.
                ScreenRecordManager.getInstance(appContext).setFromFloatWindow(true);
                if (ScreenRecordManager.getInstance(appContext).isRecording()) {
                    showFloatViews(false);
                    ScreenRecordManager.getInstance(appContext).takeScreenshot();
                } else {
                    // Only the mount state is checked here, not free space as the record item
                    // does.
                    if (!StorageUtils.isSdCardMounted()) {
                        Toast.makeText(appContext, appContext.getString(R.string.main_sd_not_exist), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showFloatViews(false);
                    ScreenRecordManager.getInstance(appContext).setActionType(1);
                    ScreenRecordManager.getInstance(appContext).prepare(appContext);
                }
                EventLogger.logEvent(appContext, "floating_window_camera");
            }
        };
        FloatMenuItem toolItem = new FloatMenuItem(1002, R.drawable.ic_notification_tools_orange) {
            @Override
            public void onClick() {
                // Closes the menu before leaving. FLAG_ACTIVITY_NEW_TASK is required because the
                // start comes from the application context. Any launch failure is printed and
                // swallowed, while the event is still logged.
                hideMainMenu();
                try {
                    Intent intent = new Intent();
                    intent.setClass(appContext, ToolsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EventLogger.logEvent(appContext, "floating_window_tools");
            }
        };
        FloatMenuItem appItem = new FloatMenuItem(1003, R.drawable.ic_notification_home_orange) {
            @Override
            public void onClick() {
                hideMainMenu();
                try {
                    // Finishes every tracked activity first, then opens MainActivity with the
                    // launch_sub and start_mode extras. The log call sits inside the try, so a
                    // failed launch is not logged.
                    ActivityNavigator.getInstance().finishAll();
                    Intent intent = new Intent();
                    intent.setClass(appContext, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("launch_sub", true);
                    intent.putExtra("start_mode", 1);
                    appContext.startActivity(intent);
                    EventLogger.logEvent(appContext, "floating_window_app");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        addMainMenuItem(recorder)
                .addMainMenuItem(screenshotItem)
                .addMainMenuItem(toolItem)
                .addMainMenuItem(appItem)
                .showMainMenu();
    }

    /**
     * Menu shown while recording: pause/resume (1004), stop (1005) and a screenshot item with the
     * same id and behaviour as the main menu's 1001. The id 1004 is what the event handlers look
     * up to swap the pause icon.
     */
    private void buildPauseMenu() {
        FloatMenuItem pauseItem = new FloatMenuItem(1004, R.drawable.ic_notification_pause_orange) {
            @Override
            public void onClick() {
                hideSecondaryMenu();
                // Outside a recording, the click only closes the menu and logs nothing. When
                // pausing is unsupported nothing toggles, but the event is still logged.
                if (!ScreenRecordManager.getInstance(appContext).isRecording()) {
                    return;
                }
                if (ScreenRecordManager.getInstance(appContext).isPauseSupported()) {
                    if (ScreenRecordManager.getInstance(appContext).isPaused()) {
                        ScreenRecordManager.getInstance(appContext).resumeRecording();
                    } else {
                        ScreenRecordManager.getInstance(appContext).pauseRecording();
                    }
                }
                EventLogger.logEvent(appContext, "floating_window_recorder_pause");
            }
        };
        FloatMenuItem stopItem = new FloatMenuItem(1005, R.drawable.ic_notification_stop_orange) {
            @Override
            public void onClick() {
                hideSecondaryMenu();
                // The ball is told the recording stopped before stopRecording runs, and even when
                // no recording is active.
                if (ballView != null) {
                    ballView.onRecordingStop();
                }
                if (ScreenRecordManager.getInstance(appContext).isRecording()) {
                    ScreenRecordManager.getInstance(appContext).stopRecording();
                }

            }
        };
        FloatMenuItem screenshotItem = new FloatMenuItem(1001, R.drawable.ic_notification_screenshot_orange) {
            @Override
            public void onClick() {
                ScreenRecordManager.getInstance(appContext).setFromFloatWindow(true);
                if (ScreenRecordManager.getInstance(appContext).isRecording()) {
                    showFloatViews(false);
                    ScreenRecordManager.getInstance(appContext).takeScreenshot();
                } else {
                    if (!StorageUtils.isSdCardMounted()) {
                        Toast.makeText(appContext, appContext.getString(R.string.main_sd_not_exist), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showFloatViews(false);
                    ScreenRecordManager.getInstance(appContext).setActionType(1);
                    ScreenRecordManager.getInstance(appContext).prepare(appContext);
                }
                EventLogger.logEvent(appContext, "floating_window_camera");
            }
        };
        addSecondaryMenuItem(pauseItem)
                .addSecondaryMenuItem(stopItem)
                .addSecondaryMenuItem(screenshotItem)
                .showSecondaryMenu();
    }

    /**
     * 事件处理
     */
    private void registerEventBus() {
        // Checked first because EventBus throws when the same subscriber registers twice; called
        // from showFloatWindow and undone in dismiss.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    /**
     * Only unregisters when registered, so dismiss works even if registration never happened.
     */
    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    //录制结束通知
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingCompleted(RecordingCompleted event) {
        // A missing or empty menu map means the pause item is absent. The completion is reposted
        // as RecordingError, whose handler returns on the same check, so nothing else happens.
        final LinkedHashMap<Integer, ImageView> menuMap = secondaryMenuView.getMenuMap();
        if (menuMap == null || menuMap.isEmpty()) {
            EventBus.getDefault().post(new RecordingError());
            return;
        }
        // Resets the pause button to its pause icon, so a recording that finished while paused
        // does not leave the play icon for the next one.
        final ImageView pause = secondaryMenuView.getMenuMap().get(1004);
        if (pause != null) {
            pause.setImageResource(R.drawable.ic_notification_pause_orange);
        }
        showFloatViews(true);
        // Only sessions flagged as started from the float window are finished and released here;
        // other sessions are left untouched.
        if (ScreenRecordManager.getInstance(appContext).isFromFloatWindow()) {
            ScreenRecordManager.getInstance(appContext).finishRecording();
            ScreenRecordManager.getInstance(appContext).release();
        }
    }

    //录制异常通知
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingError(RecordingError event) {
        // Unlike the completion handler, an empty menu map simply returns, which also ends the
        // reposts from RecordingCompleted and RecordingPause.
        final LinkedHashMap<Integer, ImageView> menuMap = secondaryMenuView.getMenuMap();
        if (menuMap == null || menuMap.isEmpty()) {
            return;
        }
        final ImageView pause = secondaryMenuView.getMenuMap().get(1004);
        if (pause != null) {
            pause.setImageResource(R.drawable.ic_notification_pause_orange);
        }
        showFloatViews(true);
        if (ballView != null) {
            ballView.onRecordingStop();
        }
        // For float-window sessions, the shake detector is stopped only when pref_enable_shake_key
        // is on and it is listening. The session is then finished and released.
        if (ScreenRecordManager.getInstance(appContext).isFromFloatWindow()) {
            final boolean isEnableShakeKey = (boolean) PrefUtils.get(appContext, "pref_enable_shake_key", false);
            if (isEnableShakeKey && ShakeDetector.getInstance(appContext).isListening()) {
                ShakeDetector.getInstance(appContext).stop();
            }
            ScreenRecordManager.getInstance(appContext).finishRecording();
            ScreenRecordManager.getInstance(appContext).release();
        }

    }

    //录制暂停/恢复
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingPause(RecordingPause event) {
        // 当前状态是隐藏时直接返回
        if ((boolean) PrefUtils.get(appContext, "pref_hide_suspension_key", false))
            return;
        // Reached only when pref_hide_suspension_key is off. An empty menu map is reposted as
        // RecordingError; otherwise item 1004 shows the play icon while paused and the pause icon
        // while running.
        final LinkedHashMap<Integer, ImageView> menuMap = secondaryMenuView.getMenuMap();
        if (menuMap == null || menuMap.isEmpty()) {
            EventBus.getDefault().post(new RecordingError());
            return;
        } else {
            final ImageView pause = secondaryMenuView.getMenuMap().get(1004);
            if (pause != null) {
                pause.setImageResource(event.getIsPause() ? R.drawable.ic_notification_play_orange : R.drawable.ic_notification_pause_orange);
            }
        }
    }

    //录制准备
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingPrepareReady(RecordingPrepareReady event) {
        // Only float-window sessions are handled. Type 0, the value the record item passes to
        // setActionType, opens ParameterSettingActivity when AppUtils asks for it and the user is
        // neither pro nor subscribed. Otherwise it shows a countdown view when overlay permission
        // exists, and starts recording at once when it does not. Type 1 takes the screenshot, and
        // other types do nothing.
        if (event == null)
            return;
        if (!ScreenRecordManager.getInstance(appContext).isFromFloatWindow())
            return;
        switch (event.getType()) {
            case 0:
                if (AppUtils.needShowParameterSetting(appContext) && !ProStatus.isPro(appContext) && !ProStatus.isSubscribed(appContext)) {
                    ParameterSettingActivity.start(appContext);
                } else if (GuideConditions.hasOverlayPermission(appContext)) {// 权限
                    FloatCountDownManager.getInstance(appContext).showCountDownView();
                } else {
                    ScreenRecordManager.getInstance(appContext).startRecording();
                }
                break;
            case 1:
                ScreenRecordManager.getInstance(appContext).takeScreenshot();
                break;
        }
    }

    //录制服务链接
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingServiceConnected(RecordingServiceConnected event) {
        // Forwards the service connection to ScreenRecordManager only for float-window sessions.
        if (ScreenRecordManager.getInstance(appContext).isFromFloatWindow()) {
            ScreenRecordManager.getInstance(appContext).onServiceConnected();
        }
    }

    //开始录屏
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingStart(RecordingStart event) {
        // 设置了设置窗口不隐藏按钮
        if (!(boolean) PrefUtils.get(appContext, "pref_hide_suspension_key", false))
            showFloatViews(true);
        // The ball is told recording started whether or not the overlays were reshown. For
        // float-window sessions with pref_enable_shake_key on, the detector starts unless it
        // already listens, so repeated start events do not start it twice.
        if (ballView != null) {
            ballView.onRecordingStart();
        }
        if (ScreenRecordManager.getInstance(appContext).isFromFloatWindow()) {
            final boolean isEnableShakeKey = (boolean) PrefUtils.get(appContext, "pref_enable_shake_key", false);
            if (isEnableShakeKey && !ShakeDetector.getInstance(appContext).isListening()) {
                ShakeDetector.getInstance(appContext).start();
            }
        }
    }

    //结束录屏
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingStop(RecordingStop event) {
        // Mirrors RecordingStart: the ball learns of the stop, and the shake detector is stopped
        // for float-window sessions. The session itself is not finished here; that happens on
        // RecordingCompleted or RecordingError.
        if (ballView != null) {
            ballView.onRecordingStop();
        }
        if (ScreenRecordManager.getInstance(appContext).isFromFloatWindow()) {
            final boolean isEnableShakeKey = (boolean) PrefUtils.get(appContext, "pref_enable_shake_key", false);
            if (isEnableShakeKey && ShakeDetector.getInstance(appContext).isListening()) {
                ShakeDetector.getInstance(appContext).stop();
            }
        }
    }

    //屏幕截图
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ScreenShotCompleted(ScreenShotCompleted event) {
        // The overlays come back unless pref_hide_suspension_key is on and a recording is still
        // running. For example, hide on while recording keeps them hidden, and hide on while idle
        // shows them.
        if (!(boolean) PrefUtils.get(appContext, "pref_hide_suspension_key", false)
                || !ScreenRecordManager.getInstance(appContext).isRecording()) {
            showFloatViews(true);
        }
        // A screenshot taken during a recording leaves the session alive; only a standalone
        // float-window screenshot finishes and releases it.
        if (ScreenRecordManager.getInstance(appContext).isFromFloatWindow() && !ScreenRecordManager.getInstance(appContext).isRecording()) {
            ScreenRecordManager.getInstance(appContext).finishScreenShot();
            ScreenRecordManager.getInstance(appContext).release();
        }
    }

    //屏幕截图错误
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ScreenShotError(ScreenShotError event) {
        // Same rules as ScreenShotCompleted: the failure path restores the overlays and releases a
        // standalone session the same way.
        if (!(boolean) PrefUtils.get(appContext, "pref_hide_suspension_key", false)
                || !ScreenRecordManager.getInstance(appContext).isRecording()) {
            showFloatViews(true);
        }
        if (ScreenRecordManager.getInstance(appContext).isFromFloatWindow() && !ScreenRecordManager.getInstance(appContext).isRecording()) {
            ScreenRecordManager.getInstance(appContext).finishScreenShot();
            ScreenRecordManager.getInstance(appContext).release();
        }
    }

    //=============================================================

    public FloatWindowManager addMainMenuItem(FloatMenuItem menuItem) {
        // Appends without checks, so the same item can be added twice; the view changes only when
        // showMainMenu runs. Returns this for chaining.
        mainMenuItems.add(menuItem);
        return this;
    }

    /**
     * Only refills mainMenuView from the list; attaching it happens in switchMenu.
     */
    public void showMainMenu() {
        fillMainMenu();
    }

    /**
     * 直播bubble层
     *
     * @param visibility
     */
    public void setLiveBubbleVisibility(int visibility) {
        // Changes the bubble only when no recording and no YouTube live stream are running; any
        // other state leaves it as is. A call with the current visibility is skipped.
        if (!ScreenRecordManager.getInstance(appContext).isRecording()) {
            if (YoutubeManager.getInstance(appContext).isLiving())
                return;
        } else {
            return;
        }
        if (liveBubbleView == null) return;
        if (liveBubbleView.getVisibility() == visibility) return;
        liveBubbleView.setVisibility(visibility);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Screen size is refreshed before the bubble and ball relocate, so anything reading
        // screenWidth or screenHeight during relocation sees the new values. refreshBallAndMenus
        // also closes any open menu.
        updateScreenSize();
        liveBubbleView.relocate();
        refreshBallAndMenus();
    }

    public void setBallEnabled(boolean enabled) {
        // Forwards straight to the ball's active state, with no permission check.
        ballView.setActive(enabled);
    }


    public FloatWindowManager addSecondaryMenuItem(FloatMenuItem menuItem) {
        // Same contract as addMainMenuItem, for the recording menu.
        secondaryMenuItems.add(menuItem);
        return this;
    }
    // ============================================================flot悬浮===================================================

    public void showSecondaryMenu() {
        fillSecondaryMenu();
    }

    public void showFloatViews(boolean showView) {
        // Without overlay permission nothing changes. Showing attaches the edge helper and ball
        // and detaches both menus, so any open menu closes; the live menu is attached only when
        // pref_enable_live_key is on, without updating liveMenuShown. Hiding detaches all five
        // views; the record and screenshot paths use this to take them off screen.
        if (!GuideConditions.hasOverlayPermission(appContext)) {
            return;
        }
        if (showView) {
            ballView.setVisibility(View.VISIBLE);
            floatEdgeHelper.attachToWindow(windowManager);
            ballView.attachToWindow(windowManager);
            mainMenuView.detachFromWindow(windowManager);
            secondaryMenuView.detachFromWindow(windowManager);
            // 依附浮动
            boolean isLiveYoutube = (boolean) PrefUtils.get(appContext, "pref_enable_live_key", false);
            if (isLiveYoutube) {
                liveMenuView.attachToWindow(windowManager);
            }
        } else {
            ballView.detachFromWindow(windowManager);
            liveMenuView.detachFromWindow(windowManager);
            mainMenuView.detachFromWindow(windowManager);
            secondaryMenuView.detachFromWindow(windowManager);
            floatEdgeHelper.detachFromWindow(windowManager);
        }
    }

    public Point getBallPoint() {
        return ballView.getPoint();
    }

    public int getBallSize() {
        return ballView.getSize();
    }

    public void updateScreenSize() {
        // Display.getSize is used from API 13 on; older devices fall back to the deprecated
        // getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
            this.screenWidth = size.x;
            this.screenHeight = size.y;
        } else {
            this.screenWidth = windowManager.getDefaultDisplay().getWidth();
            this.screenHeight = windowManager.getDefaultDisplay().getHeight();
        }
    }

    /**
     * Delegates to the edge helper, which the constructor always creates.
     */
    public int getStatusBarHeight() {
        return floatEdgeHelper.getStatusBarHeight();
    }

    public void refreshBall() {
        ballView.refresh();
    }

    public void showFloatWindow() {
        // Permission gate: proceeds when activity is set or overlay permission is granted.
        // Otherwise it needs a permissionChecker: with none it returns, and when isReadyFor is
        // false it calls isReady, ignores the result and returns. A checker that reports ready
        // lets the method continue even without overlay permission.
        if (activity == null && !GuideConditions.hasOverlayPermission(appContext)) {
            if (permissionChecker == null) {
                return;
            } else {
                if (!permissionChecker.isReadyFor(appContext)) {
                    permissionChecker.isReady();
                    return;
                }
            }
        }
        if (ballShown) {
            return;
        }
        ballShown = true;
        // The bubble is attached but hidden; setLiveBubbleVisibility reveals it later.
        liveBubbleView.setVisibility(View.GONE);
        liveBubbleView.attachToWindow(windowManager);
        ballView.setVisibility(View.VISIBLE);
        floatEdgeHelper.attachToWindow(windowManager);
        ballView.attachToWindow(windowManager);
        mainMenuView.detachFromWindow(windowManager);
        secondaryMenuView.detachFromWindow(windowManager);
         // 依附浮动
        boolean isLiveYoutube = (boolean) PrefUtils.get(appContext, "pref_enable_live_key", false);
        // Unlike showFloatViews, this path goes through showLiveMenu, so liveMenuShown stays in
        // step with the view.
        if (isLiveYoutube){
            showLiveMenu();
        }
         // 注册观察者
        registerEventBus();
    }

    public void dismiss() {
        if (!ballShown) {
            return;
        }
        ballShown = false;
        // Unregisters first so no event handler reattaches views while they are being torn down.
        unregisterEventBus();
        ballView.detachFromWindow(windowManager);
        mainMenuView.detachFromWindow(windowManager);
        secondaryMenuView.detachFromWindow(windowManager);
        floatEdgeHelper.detachFromWindow(windowManager);
        liveBubbleView.detachFromWindow(windowManager);
        // 依附浮动(隐藏)
        hideLiveMenu();
        // The menu views are released, so this manager cannot show them again. Clearing instance
        // below makes the next getInstance build a new manager with fresh views and menus.
        mainMenuView.release();
        secondaryMenuView.release();
        // Resets the live preference, so neither showFloatWindow nor showFloatViews attaches the
        // live menu until it is enabled again.
        PrefUtils.put(appContext, "pref_enable_live_key", false);
        instance = null;
    }

    public void showLiveMenu() {
        if (activity == null && !GuideConditions.hasOverlayPermission(appContext)) {
            if (permissionChecker == null) {
                return;
            } else {
                if (!permissionChecker.isReadyFor(appContext)) {
                    permissionChecker.isReady();
                    return;
                }
            }
        }
        // liveMenuShown can be stale after showFloatViews(false) detached the view without
        // clearing it; clearing the flag here lets the menu be reattached.
        if (liveMenuShown && !liveMenuView.isAttached()) {
            liveMenuShown = false;
        }
        if (liveMenuShown) {
            return;
        }
        liveMenuShown = true;
        liveMenuView.setVisibility(View.VISIBLE);
        liveMenuView.attachToWindow(windowManager);

        EventLogger.logEvent(appContext, "show_float_live_menu");
    }

    public void hideLiveMenu() {
        // Returns whenever the flag is false, even if showFloatViews attached the view directly.
        if (!liveMenuShown) {
            return;
        }
        liveMenuShown = false;
        liveMenuView.detachFromWindow(windowManager);
        EventLogger.logEvent(appContext, "hide_float_live_menu");
    }

    public void hideMainMenu() {
        mainMenuView.closeMenu();
    }

    public void hideSecondaryMenu() {
        secondaryMenuView.closeMenu();
    }

    public void refreshBallAndMenus() {
        // Repositions the ball after a size change and detaches both menus so none stays open at
        // its old position.
        if (!GuideConditions.hasOverlayPermission(appContext)) {
            return;
        }
        ballView.setVisibility(View.VISIBLE);
        ballView.relocate();
        mainMenuView.detachFromWindow(windowManager);
        secondaryMenuView.detachFromWindow(windowManager);
    }

    public int getLiveBubbleSize() {
        return liveBubbleView.getSize();
    }

    public Point getLiveBubblePoint() {
        return liveBubbleView.getPoint();
    }

    public void switchMenu() {
        if (!GuideConditions.hasOverlayPermission(appContext)) {
            return;
        }

        FloatMenuView targetView;
        // Picks one menu. While recording with pause items, it uses the secondary menu; otherwise
        // it uses the main menu when that has items, detaching the other so only one is attached.
        // If neither applies, menuCallback.onMenuEmpty runs if set. For example, recording with an
        // empty secondary list falls through to the main menu.
        if (ScreenRecordManager.getInstance(appContext).isRecording()
                && secondaryMenuItems != null
                && secondaryMenuItems.size() > 0) {
            mainMenuView.detachFromWindow(windowManager);
            targetView = secondaryMenuView;
        } else if (mainMenuItems != null && mainMenuItems.size() > 0) {
            secondaryMenuView.detachFromWindow(windowManager);
            targetView = mainMenuView;
        } else {
            if (menuCallback != null) {
                menuCallback.onMenuEmpty();
            }
            return;
        }
        targetView.attachToWindow(windowManager);
    }

    /**
     * 启动直播
     */
    public void startLiveFromBubble() {
        try {
            // Live streaming cannot start during a recording; a toast explains and
            // SelectPlatformsActivity is not opened.
            if (ScreenRecordManager.getInstance(appContext).isRecording()) {
                Toast.makeText(appContext, appContext.getString(R.string.ytb_screen_use_live), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(appContext, SelectPlatformsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            EventLogger.logEvent(appContext, "live_bubble_start_click");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Notified by switchMenu when no menu has items.
     */
    private MenuCallback menuCallback;
    /**
     * When non-null, lets showFloatWindow and showLiveMenu skip the overlay permission check.
     */
    private Activity activity;
    /**
     * Consulted by the same two methods when activity is null and overlay permission is missing.
     */
    private PermissionChecker permissionChecker;

    public interface MenuCallback {
        void onMenuEmpty();
    }

    /**
     * When isReadyFor returns false, showFloatWindow and showLiveMenu call isReady and then abort.
     */
    public interface PermissionChecker {
        boolean isReadyFor(Context context);

        /**
         * Its return value is ignored by both callers.
         */
        boolean isReady();
    }
}
