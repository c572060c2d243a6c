/*
 * Process-wide singleton that shows a large overlay number, counts it down once a second on the
 * main thread, then removes it and starts recording. countView doubles as the busy flag: it is set
 * while the overlay is up and cleared when the last tick removes it. With the pref at 3, the
 * screen shows 3, then 2 and 1 a second apart, and recording starts three seconds after the call.
 */
package screen.recorder.Thirdparty;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import screen.recorder.common.util.PrefUtils;
import screen.recorder.modules.floatview.floatball.FloatBallView;
import screen.recorder.modules.screen.ScreenRecordManager;

/**
 * 录屏前的悬浮倒计时：显示 pref_count_down_key 秒（0 为不倒计时），结束后开始录屏。
 */
public class FloatCountDownManager {

    private static volatile FloatCountDownManager instance;
    private final Context context;
    private final WindowManager windowManager;
    /**
     * Bound to the main looper, so each tick touches the view and the window manager on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView countView;
    private int remaining;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            remaining--;
            if (remaining > 0) {
                countView.setText(String.valueOf(remaining));
                handler.postDelayed(this, 1000);
            } else {
                windowManager.removeViewImmediate(countView);
                // Clearing the view here is what lets the next showCountDownView start a new
                // countdown.
                countView = null;
                ScreenRecordManager.getInstance(context).startRecording();
            }
        }
    };

    private FloatCountDownManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static FloatCountDownManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatCountDownManager.class) {
                if (instance == null) {
                    // Keeps the application context, so the singleton holds no activity.
                    instance = new FloatCountDownManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * A second call while counting is ignored.
     */
    public void showCountDownView() {
        if (countView != null) return;
        // Defaults to 3 seconds when the pref is unset; zero or less skips the overlay and starts
        // recording at once.
        remaining = (int) PrefUtils.get(context, "pref_count_down_key", 3);
        if (remaining <= 0) {
            ScreenRecordManager.getInstance(context).startRecording();
            return;
        }
        countView = new TextView(context);
        countView.setTextSize(72);
        countView.setTextColor(Color.WHITE);
        countView.setShadowLayer(8, 0, 0, Color.BLACK);
        countView.setGravity(Gravity.CENTER);
        countView.setText(String.valueOf(remaining));
        WindowManager.LayoutParams params = FloatBallView.overlayParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // Not touchable, so touches pass through to whatever lies under the number.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager.addView(countView, params);
        handler.postDelayed(tick, 1000);
    }
}
