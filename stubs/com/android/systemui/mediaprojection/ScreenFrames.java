// Stand-in for the device composing the screen into a capture surface. Robolectric's ImageReader
// hands out no pixels, so when the app listens on a reader (the surface a projection's virtual
// display fills), this posts a frame: the window of the activity showing at that moment, drawn at
// the reader's size over a plain fill (the plain fill alone when no activity shows).
package com.android.systemui.mediaprojection;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;

@Implements(ImageReader.class)
public class ScreenFrames extends ShadowImageReader {

    @RealObject
    ImageReader reader;
    private volatile ByteBuffer frame;

    @Implementation
    protected void setOnImageAvailableListener(final ImageReader.OnImageAvailableListener listener, Handler handler) {
        if (listener == null) return;
        final Handler target = handler != null ? handler : new Handler(Looper.myLooper());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                frame = compose(reader.getWidth(), reader.getHeight());
                target.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImageAvailable(reader);
                    }
                });
            }
        });
    }

    @Implementation
    protected Image acquireLatestImage() {
        final ByteBuffer buffer = frame;
        if (buffer == null) return null;
        frame = null;
        final Image.Plane plane = new Image.Plane() {
            public int getRowStride() { return reader.getWidth() * 4; }
            public int getPixelStride() { return 4; }
            public ByteBuffer getBuffer() { return buffer; }
        };
        return new Image() {
            public int getFormat() { return reader.getImageFormat(); }
            public int getWidth() { return reader.getWidth(); }
            public int getHeight() { return reader.getHeight(); }
            public long getTimestamp() { return System.nanoTime(); }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return new Plane[]{plane}; }
            public void close() { }
        };
    }

    static ByteBuffer compose(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        View window = activityWindow();
        if (window != null && window.getWidth() > 0 && window.getHeight() > 0) {
            canvas.scale((float) width / window.getWidth(), (float) height / window.getHeight());
            window.draw(canvas);
        }
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        buffer.rewind();
        return buffer;
    }

    /** The topmost shown window of an activity that is not finishing (an activity's window has it as its context). */
    static View activityWindow() {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(global, "mParams");
        for (int i = views.size() - 1; i >= 0; i--) {
            View view = views.get(i);
            if (params.get(i).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION || view.getVisibility() != View.VISIBLE) continue;
            Object owner = ((Window) ReflectionHelpers.getField(view, "mWindow")).getContext();
            if (owner instanceof Activity && !((Activity) owner).isFinishing()) return view;
        }
        return null;
    }
}
