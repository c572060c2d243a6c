package screen.recorder.modules.edit.picture.operation.graffiti;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing board over a picture. The picture is fitted and centred in the view; strokes are kept in
 * picture pixels, so the saved result has the picture's own size. The pen size is in view pixels.
 * HAND paints with the current colour (or bitmap pattern); ERASER paints the eraser image back,
 * which is the source picture unless an eraser image path is given.
 */
public class GraffitiView extends View {

    public enum Pen {
        HAND, COPY, ERASER
    }

    public enum Shape {
        HAND_WRITE
    }

    private final GraffitiCallback callback;
    private final Bitmap source;
    private final Bitmap eraserBitmap;
    private final Matrix eraserMatrix = new Matrix();
    private final Matrix identity = new Matrix();
    private final boolean antiAlias;
    private final List<GraffitiItem> items = new ArrayList<>();
    private final Paint paint = new Paint();
    private Bitmap graffitiBitmap;
    private Canvas graffitiCanvas;

    private Pen pen = Pen.HAND;
    private Shape shape = Shape.HAND_WRITE;
    private GraffitiColor color = new GraffitiColor(0xFFFF0000);
    private float paintSize = 30;
    private boolean drawableOutside = true;
    private float amplifierScale = -1;
    private boolean ready;

    private float scale = 1, transX, transY;
    private Path currentPath;
    private GraffitiItem currentItem;

    /**
     * @param eraserPath an image the eraser paints back (stretched to the source) instead of the
     *                   source; null = the source
     * @param antiAlias  smooth stroke edges
     */
    public GraffitiView(Context context, Bitmap bitmap, String eraserPath, boolean antiAlias,
                        GraffitiCallback callback) {
        super(context);
        if (bitmap == null) {
            throw new RuntimeException("Bitmap is null!!!");
        }
        this.source = bitmap;
        this.callback = callback;
        this.antiAlias = antiAlias;
        Bitmap eraser = eraserPath == null ? null : BitmapFactory.decodeFile(eraserPath);
        if (eraser == null) {
            eraser = bitmap;
        } else {
            eraserMatrix.setScale(bitmap.getWidth() / (float) eraser.getWidth(),
                    bitmap.getHeight() / (float) eraser.getHeight());
        }
        this.eraserBitmap = eraser;
        resetGraffitiBitmap();
    }

    private void resetGraffitiBitmap() {
        if (graffitiBitmap != null) {
            graffitiBitmap.recycle();
        }
        graffitiBitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        graffitiCanvas = new Canvas(graffitiBitmap);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        scale = Math.min(w / (float) source.getWidth(), h / (float) source.getHeight());
        transX = (w - source.getWidth() * scale) / 2;
        transY = (h - source.getHeight() * scale) / 2;
        if (!ready && w > 0 && h > 0) {
            ready = true;
            callback.onReady();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (graffitiBitmap == null || graffitiBitmap.isRecycled()) {
            return;
        }
        canvas.save();
        canvas.translate(transX, transY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(graffitiBitmap, 0, 0, null);
        if (currentItem != null) {
            drawItem(canvas, currentItem);
        }
        canvas.restore();
    }

    private void drawItem(Canvas canvas, GraffitiItem item) {
        paint.reset();
        paint.setAntiAlias(antiAlias);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(item.paintSize);
        if (item.pen == Pen.ERASER) {
            new GraffitiColor(eraserBitmap).applyToPaint(paint, eraserMatrix);
        } else if (item.pen == Pen.COPY) {
            new GraffitiColor(source).applyToPaint(paint, item.transformMatrixAt(0));
        } else {
            item.color.applyToPaint(paint, identity);
        }
        canvas.drawPath(item.path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = (event.getX() - transX) / scale;
        float y = (event.getY() - transY) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!drawableOutside && (x < 0 || y < 0 || x > source.getWidth() || y > source.getHeight())) {
                    return false;
                }
                currentPath = new Path();
                currentPath.moveTo(x, y);
                currentPath.lineTo(x, y);
                currentItem = GraffitiItem.createPathItem(pen, shape, paintSize / scale, color.copy(),
                        currentPath, 0, source.getWidth() / 2f, source.getHeight() / 2f, null);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    currentPath.lineTo(x, y);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentItem != null) {
                    items.add(currentItem);
                    drawItem(graffitiCanvas, currentItem);
                    currentItem = null;
                    currentPath = null;
                    invalidate();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Hands a copy of the drawn picture (source size) and the source to the callback, on the main
     * thread.
     */
    public void save() {
        final Bitmap result = graffitiBitmap.copy(Bitmap.Config.ARGB_8888, false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSaveRequested(result, source);
            }
        });
    }

    public boolean isModified() {
        return !items.isEmpty();
    }

    /** Removes the last stroke and redraws the rest over the source. */
    public void undo() {
        if (items.isEmpty()) {
            return;
        }
        items.remove(items.size() - 1);
        resetGraffitiBitmap();
        for (GraffitiItem item : items) {
            drawItem(graffitiCanvas, item);
        }
        invalidate();
    }

    public void setPaintSize(float paintSize) {
        this.paintSize = paintSize;
        callback.onPenChanged(pen, paintSize, 0);
    }

    public float getPaintSize() {
        return paintSize;
    }

    public void setPen(Pen pen) {
        this.pen = pen;
        callback.onPenChanged(pen, paintSize, 0);
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public void setColor(int color) {
        this.color = new GraffitiColor(color);
    }

    /** Paints with a bitmap pattern in picture pixels, tiled as given past its edges. */
    public void setShaderBitmap(Bitmap bitmap, Shader.TileMode tileModeX, Shader.TileMode tileModeY) {
        GraffitiColor pattern = new GraffitiColor(bitmap);
        pattern.setBitmapWithTileModes(bitmap, tileModeX, tileModeY);
        this.color = pattern;
    }

    /** false: strokes cannot start outside the picture. */
    public void setIsDrawableOutside(boolean drawableOutside) {
        this.drawableOutside = drawableOutside;
    }

    /** Magnifier zoom; -1 or less = no magnifier (the only value used). */
    public void setAmplifierScale(float amplifierScale) {
        this.amplifierScale = amplifierScale;
    }
}
