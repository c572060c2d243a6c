package screen.recorder.modules.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import screen.recorder.modules.floatview.floatball.FloatBallView;

/**
 * 截屏缩略图浮窗：显示在屏幕右下角，点击或超时后消失。
 */
public class ScreenShotPopup {

    public interface Callback {
        void onShow();

        /**
         * @param overflow true when it went away by itself (time out), false when tapped
         */
        void onDismiss(boolean overflow);
    }

    private static final long SHOW_TIME = 3000;
    private final Context context;
    private final WindowManager windowManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView view;
    private Callback callback;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            dismiss(true);
        }
    };

    public ScreenShotPopup(Context context, WindowManager windowManager) {
        this.context = context;
        this.windowManager = windowManager;
    }

    /**
     * @param autoDismiss goes away after 3 s
     * @param animate     fades in
     */
    public void show(Bitmap bitmap, Callback callback, boolean autoDismiss, boolean animate) {
        this.callback = callback;
        int width = context.getResources().getDisplayMetrics().widthPixels / 4;
        int height = bitmap.getWidth() > 0 ? width * bitmap.getHeight() / bitmap.getWidth() : width;
        WindowManager.LayoutParams params = FloatBallView.overlayParams(width, height);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageBitmap(bitmap);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(false);
            }
        });
        if (animate) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(300).start();
        }
        windowManager.addView(view, params);
        callback.onShow();
        if (autoDismiss) handler.postDelayed(timeout, SHOW_TIME);
    }

    public void dismiss() {
        dismiss(false);
    }

    private void dismiss(boolean overflow) {
        handler.removeCallbacks(timeout);
        if (view == null) return;
        windowManager.removeViewImmediate(view);
        view = null;
        if (callback != null) callback.onDismiss(overflow);
    }
}
