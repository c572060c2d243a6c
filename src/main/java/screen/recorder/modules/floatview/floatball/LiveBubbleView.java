package screen.recorder.modules.floatview.floatball;

import android.content.Context;

import screen.recorder.modules.floatview.FloatWindowManager;

/**
 * 直播气泡：点击开始直播
 */
public class LiveBubbleView extends FloatBallView {

    public LiveBubbleView(Context context, FloatWindowManager manager, FloatBallCfg cfg) {
        super(context, manager, cfg);
    }

    @Override
    protected void onTap() {
        manager.startLiveFromBubble();
    }
}
