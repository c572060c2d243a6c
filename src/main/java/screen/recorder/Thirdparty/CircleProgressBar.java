/*
 * Draws one 270-degree arc and moves its start by 6 degrees per frame. onDraw keeps the turn going
 * by asking for the next animation frame after each draw, as long as the flag is set and the view
 * is visible.
 */
package screen.recorder.Thirdparty;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indeterminate circular progress: a turning arc while it is shown. onAnimationStart/End start and
 * stop the turning.
 */
public class CircleProgressBar extends View {

    private static final float SWEEP = 270f;
    private static final float STEP = 6f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float angle;
    /**
     * Starts true, so the arc turns from the first draw without a call to onAnimationStart.
     */
    private boolean spinning = true;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF2196F3);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        spinning = true;
        // The loop only continues from onDraw, so after a stop this redraw is what restarts it.
        invalidate();
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        spinning = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke width keeps the thick stroke inside the padded area instead
        // of clipping at the edges.
        float inset = paint.getStrokeWidth() / 2f;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(bounds, angle, SWEEP, false, paint);
        if (spinning && getVisibility() == VISIBLE) {
            // At 60 frames a second, 6 degrees a frame makes one full turn per second; the modulo
            // keeps the angle between 0 and 360.
            angle = (angle + STEP) % 360f;
            postInvalidateOnAnimation();
        }
    }
}
