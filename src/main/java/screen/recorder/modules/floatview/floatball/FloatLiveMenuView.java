/*
 * A FloatBallView with the same dragging, docking and state tinting, except that a tap calls the
 * manager's startLiveFromBubble instead of switching the menu.
 */
package screen.recorder.modules.floatview.floatball;

import android.content.Context;

import screen.recorder.modules.floatview.FloatWindowManager;

/**
 * 依附悬浮球的直播入口：点击开始直播
 */
public class FloatLiveMenuView extends FloatBallView {

    public FloatLiveMenuView(Context context, FloatWindowManager manager, FloatBallCfg cfg) {
        super(context, manager, cfg);
    }

    @Override
    protected void onTap() {
        manager.startLiveFromBubble();
    }
}
