/*
 * Draws a horizontal trim bar and turns drags into new in and out points. Times map linearly to
 * pixels: toX places a time between the two handle margins, and toUs turns a pixel delta back into
 * a time span, both scaled by maxDuration. On ACTION_DOWN a drag picks the in handle, the out
 * handle or the range between them. Each ACTION_MOVE shifts the chosen points through move(), and
 * ACTION_UP or ACTION_CANCEL reports the final range. Apart from setIndicator, the setters do not
 * redraw, so callers set the durations and points and then call refresh().
 */
package screen.recorder.sdk.edit.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import screen.recorder.R;

/** Trim bar for a track: in and out handles and a play indicator, all in microseconds. */
public class CutMusicView extends View {
    public interface OnSeekBarChangedListener {
        void onRangeDragging(long lMin, long lMax);

        void onRangeChanged(boolean isMin, long lMin, long lMax);

        void onInPointChanged(long lMin);

        void onOutPointChanged(long lMax);
    }

    /**
     * Pixel width of each handle, which is also the margin on either side of the bar, so an in
     * handle at time 0 still fits inside the view.
     */
    private static final int HANDLE_WIDTH = 24;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSeekBarChangedListener listener;
    private long maxDuration;
    private long minDuration;
    private long inPoint;
    private long outPoint;
    private long indicator;
    private boolean rightHandleVisible = true;
    private boolean canTouchCenterMove;
    /**
     * Fallback width that barWidth uses before the view has been laid out.
     */
    private int cutLayoutWidth;
    /** 0 none, 1 in handle, 2 out handle, 3 the whole range. */
    private int dragging;
    /**
     * Previous touch x, so each move applies only the change since the last event.
     */
    private float lastX;

    public CutMusicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekBarChangedListener(OnSeekBarChangedListener listener) {
        this.listener = listener;
    }

    public void setIndicator(long us) {
        indicator = us;
        invalidate();
    }

    public void setRightHandleVisiable(boolean visible) {
        rightHandleVisible = visible;
    }

    /** Smallest distance between the handles. */
    public void setMinDuration(long us) {
        minDuration = us;
    }

    public void setCutLayoutWidth(int width) {
        cutLayoutWidth = width;
    }

    public void setCanTouchCenterMove(boolean can) {
        canTouchCenterMove = can;
    }

    public void setMaxDuration(long us) {
        maxDuration = us;
    }

    public void setInPoint(long us) {
        inPoint = us;
    }

    public void setOutPoint(long us) {
        outPoint = us;
    }

    public void refresh() {
        requestLayout();
        invalidate();
    }

    private int barWidth() {
        int width = getWidth() > 0 ? getWidth() : cutLayoutWidth;
        // Kept at least 1 so toUs never divides by zero; for example, a width of 348 gives a bar
        // of 348 - 48 = 300 px.
        return Math.max(1, width - 2 * HANDLE_WIDTH);
    }

    private float toX(long us) {
        // Example: with maxDuration 60,000,000 µs and a 300 px bar, 30,000,000 µs lands at 24 +
        // 150 = 174 px. With no duration, every time maps to the left margin.
        return HANDLE_WIDTH + (maxDuration <= 0 ? 0 : (float) us / maxDuration * barWidth());
    }

    private long toUs(float dx) {
        // Converts a distance, not a position: with the bar above, 10 px becomes 2,000,000 µs. The
        // cast truncates toward zero.
        return (long) ((double) dx / barWidth() * maxDuration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        paint.setColor(getResources().getColor(R.color.cut_music_track));
        // The full track fills the middle third of the height. The chosen range is drawn over it,
        // then the handles just outside the range edges, then a 4 px indicator line centred on its
        // time.
        canvas.drawRect(HANDLE_WIDTH, h / 3, HANDLE_WIDTH + barWidth(), h * 2 / 3, paint);
        paint.setColor(getResources().getColor(R.color.cut_music_range));
        canvas.drawRect(toX(inPoint), h / 3, toX(outPoint), h * 2 / 3, paint);
        paint.setColor(getResources().getColor(R.color.cut_music_handle));
        canvas.drawRect(toX(inPoint) - HANDLE_WIDTH, 0, toX(inPoint), h, paint);
        if (rightHandleVisible) {
            canvas.drawRect(toX(outPoint), 0, toX(outPoint) + HANDLE_WIDTH, h, paint);
        }
        paint.setColor(getResources().getColor(R.color.cut_music_indicator));
        canvas.drawRect(toX(indicator) - 2, 0, toX(indicator) + 2, h, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a duration there is no time mapping, so touches pass through.
        if (maxDuration <= 0) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float inX = toX(inPoint);
                float outX = toX(outPoint);
                // Each hit zone is twice the handle width and reaches a handle width further
                // outward than the drawn handle. The in handle is tested first, so it wins where
                // the zones overlap.
                if (x <= inX && x >= inX - 2 * HANDLE_WIDTH) {
                    dragging = 1;
                } else if (rightHandleVisible && x >= outX && x <= outX + 2 * HANDLE_WIDTH) {
                    dragging = 2;
                } else if (canTouchCenterMove && x > inX && x < outX) {
                    dragging = 3;
                } else {
                    dragging = 0;
                    // Returning false on DOWN means the rest of this gesture is not delivered
                    // here.
                    return false;
                }
                lastX = x;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The delta is taken from the previous event, so each step is truncated separately
                // by toUs.
                move(toUs(x - lastX));
                lastX = x;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != 0 && listener != null) {
                    // isMin is true for the in handle and for a whole-range drag, and false only
                    // for the out handle.
                    listener.onRangeChanged(dragging != 2, inPoint, outPoint);
                }
                dragging = 0;
                return true;
        }
        return false;
    }

    private void move(long delta) {
        if (dragging == 1 || dragging == 3) {
            // Keeps the in point between 0 and minDuration before the out point. Example: with in
            // 5 s, out 20 s and min 3 s, a delta of +14 s gives 17 s.
            long in = Math.max(0, Math.min(inPoint + delta, outPoint - minDuration));
            if (dragging == 3) {
                // For a range drag, the shift is capped so the out point does not pass
                // maxDuration, and both points move by the same amount, which keeps the length.
                // Example: in 10 s, out 55 s, max 60 s, min 3 s, delta +8 s gives a shift of 5 s,
                // so the range becomes 15 s to 60 s.
                long shift = Math.min(in - inPoint, maxDuration - outPoint);
                in = inPoint + shift;
                outPoint += shift;
            }
            inPoint = Math.max(0, in);
            if (listener != null) {
                listener.onInPointChanged(inPoint);
            }
        } else if (dragging == 2) {
            // Keeps the out point at least minDuration after the in point and not past
            // maxDuration; the maxDuration cap is applied last, so it wins if the two limits
            // conflict.
            outPoint = Math.min(maxDuration, Math.max(outPoint + delta, inPoint + minDuration));
            if (listener != null) {
                listener.onOutPointChanged(outPoint);
            }
        }
        if (listener != null) {
            // Fired on every move, after the per-handle callback, with both current points.
            listener.onRangeDragging(inPoint, outPoint);
        }
        invalidate();
    }
}
