/*
 * Until both a frame bitmap and a sticker exist it draws only the photo; after that it draws the
 * sticker, the frame on top at the origin, and the selection outline. ACTION_DOWN hit-tests the
 * sticker to set the selection, and a second finger going down records pinch baselines. Moves
 * apply either a pinch or a drag. Lifting a finger clears the pinch baseline and moves the drag
 * onto the finger that stays.
 */
package screen.recorder.modules.edit.picture.operation.photoframe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the photo; once a frame is set, shows the photo sticker with the frame drawn over it (the
 * frame's transparent middle lets the photo through). One finger moves the sticker, two fingers
 * scale and turn it. The sticker is outlined while selected.
 */
public class FrameView extends View {
    private final Bitmap photo;
    private Bitmap frameBitmap;
    private RotatableSticker sticker;
    /**
     * Applied only inside addSticker, so changing it does not resize the sticker already shown.
     */
    private float picScale = 1f;
    private boolean selected;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * lastX and lastY track the dragging finger; the start values are the pinch baselines, so
     * scale and rotation are computed from them as a whole rather than added up per event.
     */
    private float lastX, lastY, startDistance, startAngle, startScale, startRotation;

    public FrameView(Context context, Bitmap photo) {
        super(context);
        this.photo = photo;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
        borderPaint.setColor(0x9AFFFFFF);
    }

    /** The frame drawn over the sticker. */
    public void setFrameBitmap(Bitmap frameBitmap) {
        this.frameBitmap = frameBitmap;
        invalidate();
    }

    /** Scale given to stickers added later. */
    public void setPicScale(float picScale) {
        this.picScale = picScale;
    }

    /** Puts the sticker in place of the previous one. */
    public void addSticker(RotatableSticker sticker) {
        this.sticker = sticker;
        sticker.setScale(picScale);
        selected = true;
        invalidate();
    }

    public boolean isReady() {
        return frameBitmap != null && sticker != null;
    }

    /** Drops the selection outline so a capture shows only the picture. */
    public void finishEditing() {
        selected = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (sticker == null || frameBitmap == null) {
            if (photo != null && !photo.isRecycled()) {
                canvas.drawBitmap(photo, 0, 0, paint);
            }
            return;
        }
        sticker.draw(canvas);
        if (!frameBitmap.isRecycled()) {
            canvas.drawBitmap(frameBitmap, 0, 0, paint);
        }
        if (selected) {
            Path outline = new Path();
            PointF p = sticker.getTopLeftCorner();
            outline.moveTo(p.x, p.y);
            p = sticker.getTopRightCorner();
            outline.lineTo(p.x, p.y);
            p = sticker.getBottomRightCorner();
            outline.lineTo(p.x, p.y);
            p = sticker.getBottomLeftCorner();
            outline.lineTo(p.x, p.y);
            outline.close();
            canvas.drawPath(outline, borderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sticker == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture tests the hit again: a touch outside the sticker deselects it,
                // which hides the outline and makes the later moves of this gesture do nothing.
                selected = sticker.containsPoint(event.getX(), event.getY());
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    float dx = event.getX(1) - event.getX(0), dy = event.getY(1) - event.getY(0);
                    startDistance = (float) Math.hypot(dx, dy);
                    startAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
                    startScale = sticker.getScale();
                    startRotation = sticker.getRotation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!selected) {
                    break;
                }
                // startDistance is 0 before any pinch and after a finger lifts, so there is no
                // division by zero. Fingers 100 px apart at the start and 150 px now, with
                // startScale 1, give scale 1.5; the line between them turning from 0 to 30 degrees
                // adds 30 to startRotation.
                if (event.getPointerCount() >= 2 && startDistance > 0) {
                    float dx = event.getX(1) - event.getX(0), dy = event.getY(1) - event.getY(0);
                    sticker.setScale(startScale * (float) Math.hypot(dx, dy) / startDistance);
                    sticker.setRotation(startRotation + (float) Math.toDegrees(Math.atan2(dy, dx)) - startAngle);
                } else if (event.getPointerCount() == 1) {
                    sticker.translate(Math.round(event.getX() - lastX), Math.round(event.getY() - lastY));
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                startDistance = 0;
                // getActionIndex is the finger being lifted, so the other of the first two
                // pointers is taken; setting lastX and lastY to it keeps the sticker from jumping
                // by the gap between the fingers on the next drag move.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        // Returning true for every event keeps the gesture's later events coming to this view.
        invalidate();
        return true;
    }
}
