/*
 * Keeps one process-wide manager that shows and removes an indeterminate progress spinner as an
 * overlay window centred on the screen. Both calls only post work to the main looper, so the
 * progressView field is read and written on the main thread alone. A show followed by a dismiss
 * therefore runs in that order. A show while a spinner is up does nothing, and so does a dismiss
 * with none up.
 */
package screen.recorder.Thirdparty.popup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ProgressBar;

import screen.recorder.modules.floatview.floatball.FloatBallView;
import screen.recorder.utils.PermissionHelper;

/**
 * 保存视频时的悬浮进度圈。可在任意线程调用，窗口操作转到主线程。
 */
public class ScPopupDialogManager {

    private static volatile ScPopupDialogManager instance;
    private final Context context;
    private final WindowManager windowManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProgressBar progressView;

    private ScPopupDialogManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static ScPopupDialogManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ScPopupDialogManager.class) {
                if (instance == null) {
                    // Holds the application context, so the singleton keeps no activity alive; the
                    // context passed on later calls is ignored.
                    instance = new ScPopupDialogManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void showCircleProgressBarPopup() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips when a spinner is already attached or when
                // PermissionHelper.canDrawOverlays reports false, so addView is not attempted in
                // either case.
                if (progressView != null || !PermissionHelper.canDrawOverlays(context)) return;
                progressView = new ProgressBar(context);
                progressView.setIndeterminate(true);
                WindowManager.LayoutParams params = FloatBallView.overlayParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                windowManager.addView(progressView, params);
            }
        });
    }

    public void dismissCircleProgressBarPopup() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progressView == null) return;
                // Clearing the field afterwards lets the next show add a fresh spinner.
                windowManager.removeViewImmediate(progressView);
                progressView = null;
            }
        });
    }
}
