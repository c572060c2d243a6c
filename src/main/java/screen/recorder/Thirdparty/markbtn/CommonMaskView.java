/*
 * Draws a translucent white band and slides it across the view in a loop. onSizeChanged builds the
 * gradient for the current size, and the attach and detach hooks start and cancel a repeating
 * animator. Each animator update stores an offset and redraws.
 */
package screen.recorder.Thirdparty.markbtn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/** A button face with a light band sweeping across it over and over. */
public class CommonMaskView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private ValueAnimator animator;
    private float offset;

    public CommonMaskView(Context context) {
        this(context, null);
    }

    public CommonMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient runs diagonally from the top-left corner to one third of the width at the
        // bottom, clear at both ends and 40 percent white in the middle; CLAMP leaves everything
        // beyond it clear.
        paint.setShader(new LinearGradient(0, 0, w / 3f, h,
                new int[] {0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new animator is made on each attach, running from -1 to 1 in 1.5 seconds without end.
        animator = ValueAnimator.ofFloat(-1f, 1f);
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No shader exists before the first size change, so nothing is drawn until then.
        if (paint.getShader() == null) {
            return;
        }
        // With a 300-pixel width, offset -1 shifts the band to -300, fully off the left; 0 leaves
        // it at the left edge, and 1 pushes it past the right, so each cycle sweeps it across.
        matrix.setTranslate(offset * getWidth(), 0);
        paint.getShader().setLocalMatrix(matrix);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
