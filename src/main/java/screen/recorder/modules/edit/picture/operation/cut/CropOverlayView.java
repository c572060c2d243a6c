/*
 * Keeps the crop window in the four Edge values. These are shared static state, so this overlay
 * and the host view read the same rectangle. setBitmapRect gives the image area and places a
 * starting window. On touch down, a handle is chosen through CropHandleHelper and a touch offset
 * is stored; each move passes the shifted point to that handle, which moves the edges. onDraw
 * paints everything from the edges. Until a bitmap rect is set, drawing and touches are skipped.
 */
package screen.recorder.modules.edit.picture.operation.cut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the crop window over the image (dimmed surround, border, corner marks, guidelines) and
 * moves its edges with the touched handle.
 */
public class CropOverlayView extends View {
    public static final int GUIDELINES_OFF = 0;
    public static final int GUIDELINES_ON_TOUCH = 1;
    public static final int GUIDELINES_ON = 2;

    private final Paint borderPaint = new Paint();
    private final Paint cornerPaint = new Paint();
    private final Paint guidelinePaint = new Paint();
    private final Paint surroundPaint = new Paint();
    private final float handleRadius;
    private final float snapRadius;
    private final float cornerLength;

    private Rect bitmapRect;
    private Handle pressedHandle;
    private Pair<Float, Float> touchOffset;
    private int guidelines = GUIDELINES_ON_TOUCH;
    private boolean fixAspectRatio;
    private float targetAspectRatio = 1f;

    public CropOverlayView(Context context) {
        this(context, null);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The snap distance and corner-mark length are given in dp and turned into pixels, so they
        // look the same at any screen density.
        handleRadius = CropHandleHelper.getHandleSize(context);
        snapRadius = dp(3);
        cornerLength = dp(20);
        borderPaint.setColor(0xAAFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(2));
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(dp(4));
        guidelinePaint.setColor(0xAAFFFFFF);
        guidelinePaint.setStrokeWidth(dp(1));
        // The surround is black at alpha 0xB0 (176 of 255, about 69% opaque). It dims the part
        // that will be cut away.
        surroundPaint.setColor(0xB0000000);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * A small window gives its sides and corners priority over moving the whole window.
     */
    public static boolean isCenterDragDisabled() {
        // These thresholds are raw pixels, not dp, so the point where the switch happens depends
        // on screen density.
        return Edge.getWidth() < 100 || Edge.getHeight() < 100;
    }

    public void setGuidelines(int guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        // Changing the mode puts the window back at its start position for that mode. Before any
        // image is placed, it only stores the flag.
        if (bitmapRect != null) {
            initCropWindow(bitmapRect);
        }
    }

    /**
     * Sets where the image lies in this view and puts the crop window inside it, 10% in from each
     * side (the largest window of the target ratio when the ratio is fixed).
     */
    public void setBitmapRect(Rect rect) {
        bitmapRect = rect;
        initCropWindow(rect);
    }

    private void initCropWindow(Rect rect) {
        // Fixed ratio with an image wider than the target: the window takes the full height and is
        // centred across. A 400 by 200 rect at left 0 with ratio 1 gives a 200 by 200 window from
        // x 100 to 300.
        if (fixAspectRatio && rect.width() / (float) rect.height() > targetAspectRatio) {
            float width = rect.height() * targetAspectRatio;
            Edge.LEFT.setCoordinate(rect.centerX() - width / 2);
            Edge.RIGHT.setCoordinate(rect.centerX() + width / 2);
            Edge.TOP.setCoordinate(rect.top);
            Edge.BOTTOM.setCoordinate(rect.bottom);
        } else if (fixAspectRatio) {
            float height = rect.width() / targetAspectRatio;
            Edge.LEFT.setCoordinate(rect.left);
            Edge.RIGHT.setCoordinate(rect.right);
            Edge.TOP.setCoordinate(rect.centerY() - height / 2);
            Edge.BOTTOM.setCoordinate(rect.centerY() + height / 2);
        } else {
            // Free ratio: each side moves in by 10% of that dimension. A 1000 by 500 rect gets
            // insets of 100 and 50.
            float dx = rect.width() * 0.1f;
            float dy = rect.height() * 0.1f;
            Edge.LEFT.setCoordinate(rect.left + dx);
            Edge.TOP.setCoordinate(rect.top + dy);
            Edge.RIGHT.setCoordinate(rect.right - dx);
            Edge.BOTTOM.setCoordinate(rect.bottom - dy);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmapRect == null) {
            return;
        }
        float l = Edge.LEFT.getCoordinate(), t = Edge.TOP.getCoordinate();
        float r = Edge.RIGHT.getCoordinate(), b = Edge.BOTTOM.getCoordinate();
        // Four strips dim the image outside the window: full-width bands above and below it, then
        // side pieces only between top and bottom, so no area is painted twice.
        canvas.drawRect(bitmapRect.left, bitmapRect.top, bitmapRect.right, t, surroundPaint);
        canvas.drawRect(bitmapRect.left, b, bitmapRect.right, bitmapRect.bottom, surroundPaint);
        canvas.drawRect(bitmapRect.left, t, l, b, surroundPaint);
        canvas.drawRect(r, t, bitmapRect.right, b, surroundPaint);
        // Guidelines split the window into thirds. In touch mode they appear only while a handle
        // is held.
        if (guidelines == GUIDELINES_ON || (guidelines == GUIDELINES_ON_TOUCH && pressedHandle != null)) {
            float w3 = (r - l) / 3, h3 = (b - t) / 3;
            canvas.drawLine(l + w3, t, l + w3, b, guidelinePaint);
            canvas.drawLine(r - w3, t, r - w3, b, guidelinePaint);
            canvas.drawLine(l, t + h3, r, t + h3, guidelinePaint);
            canvas.drawLine(l, b - h3, r, b - h3, guidelinePaint);
        }
        canvas.drawRect(l, t, r, b, borderPaint);
        float c = cornerLength;
        // Each corner gets two strokes of cornerLength running inward along its two sides.
        canvas.drawLine(l, t, l + c, t, cornerPaint);
        canvas.drawLine(l, t, l, t + c, cornerPaint);
        canvas.drawLine(r, t, r - c, t, cornerPaint);
        canvas.drawLine(r, t, r, t + c, cornerPaint);
        canvas.drawLine(l, b, l + c, b, cornerPaint);
        canvas.drawLine(l, b, l, b - c, cornerPaint);
        canvas.drawLine(r, b, r - c, b, cornerPaint);
        canvas.drawLine(r, b, r, b - c, cornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no image rect there is no window to drag, so the touch is passed on.
        if (!isEnabled() || bitmapRect == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float l = Edge.LEFT.getCoordinate(), t = Edge.TOP.getCoordinate();
                float r = Edge.RIGHT.getCoordinate(), b = Edge.BOTTOM.getCoordinate();
                pressedHandle = CropHandleHelper.findTouchedHandle(x, y, l, t, r, b, handleRadius);
                if (pressedHandle == null) {
                    // Returning false on down means this view gets no further events for that
                    // gesture, so a touch that misses every handle goes to the views beneath.
                    return false;
                }
                // The offset is saved once per gesture and added to every later move point before
                // the handle uses it.
                touchOffset = CropHandleHelper.getHandleOffset(pressedHandle, x, y, l, t, r, b);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedHandle == null) {
                    return false;
                }
                x += touchOffset.first;
                y += touchOffset.second;
                // targetAspectRatio starts at 1 and this class never changes it, so fixed mode
                // keeps a square window.
                if (fixAspectRatio) {
                    pressedHandle.updateCropWindow(x, y, targetAspectRatio, bitmapRect, snapRadius);
                } else {
                    pressedHandle.updateCropWindow(x, y, bitmapRect, snapRadius);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedHandle == null) {
                    return false;
                }
                // Clearing the handle ends the gesture. In touch mode, the redraw that follows
                // hides the guidelines.
                pressedHandle = null;
                invalidate();
                return true;
            default:
                // Other actions, such as a second pointer going down, are not consumed.
                return false;
        }
    }
}
