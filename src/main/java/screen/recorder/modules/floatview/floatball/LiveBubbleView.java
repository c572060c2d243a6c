package screen.recorder.modules.floatview.floatball;

import android.content.Context;

import screen.recorder.modules.floatview.FloatWindowManager;

/**
 * 直播气泡：点击开始直播
 */
public class LiveBubbleView extends FloatBallView {

    public LiveBubbleView(Context context, FloatWindowManager manager, FloatBallCfg cfg) {
        super(context, manager, cfg);
        relocate();
    }

    /**
     * Bottom centre, where the ball never docks, so the ball can be dropped on it.
     */
    @Override
    public void relocate() {
        params.x = (manager.screenWidth - cfg.size) / 2;
        params.y = manager.screenHeight - cfg.size;
        updateLayout();
    }

    @Override
    protected void onTap() {
        manager.startLiveFromBubble();
    }
}
