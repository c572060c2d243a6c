/*
 * Shows one overlay SurfaceView and drives one Camera into it. open adds the window and opens a
 * camera. The SurfaceHolder callbacks start the preview once the surface exists and stop it when
 * the surface goes. close releases both, each only if present, and it is also run to undo a failed
 * open. Only the application context is kept, so the single instance holds no activity.
 */
package screen.recorder.modules.camera.preview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * The floating camera preview: a small overlay window showing the front camera (or the first
 * one) over the screen being recorded. One instance for the app.
 */
public class CameraController implements SurfaceHolder.Callback {
    private static CameraController instance;

    private final Context context;
    private final WindowManager windowManager;
    private SurfaceView previewView;
    private Camera camera;

    private CameraController(Context context) {
        this.context = context.getApplicationContext();
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Synchronized so that concurrent first calls create one instance. The context passed on any
     * later call is ignored.
     */
    public static synchronized CameraController getInstance(Context context) {
        if (instance == null) {
            instance = new CameraController(context);
        }
        return instance;
    }

    /**
     * After open returns, this is true only when both the window was added and the camera opened,
     * because any failure runs close, which clears previewView.
     */
    public boolean isOpened() {
        return previewView != null;
    }

    public void open() {
        // A second open while showing does nothing, so the camera is never opened twice.
        if (previewView != null) {
            return;
        }
        // The width is a third of the screen width and the height is 4/3 of that. A 1080 px wide
        // screen gives a 360 by 480 window.
        int size = context.getResources().getDisplayMetrics().widthPixels / 3;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size * 4 / 3,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Anchored to the top end corner. FLAG_NOT_FOCUSABLE leaves key input to whatever lies
        // beneath the overlay.
        params.gravity = Gravity.TOP | Gravity.END;
        previewView = new SurfaceView(context);
        // The callback is registered before addView so surfaceCreated is not missed. If that
        // callback fires while camera is still null, it skips the preview.
        previewView.getHolder().addCallback(this);
        try {
            windowManager.addView(previewView, params);
            // Camera.open throws when the camera is busy or absent; the catch below then removes
            // the window again.
            camera = Camera.open(frontCameraId());
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    public void close() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (previewView != null) {
            try {
                // removeView can throw when the view was never attached, for example when addView
                // itself failed. The field is cleared either way.
                windowManager.removeView(previewView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            previewView = null;
        }
    }

    /**
     * Scans cameras in id order and returns the first front-facing one. With none, it falls back
     * to id 0, and Camera.open(0) then fails on a device without cameras.
     */
    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            // Failures here are only logged, which leaves the window up with no preview.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only stops the preview. The camera stays held, and releasing it is left to close.
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
