/*
 * At each frame, a view animation interpolates an angle and an offset linearly from
 * interpolatedTime. It rotates in the plane about the view's centre, then shifts. initialize must
 * run before applyTransformation, because it supplies the pivot from the view's measured size.
 */
package screen.recorder.modules.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view from (fromX, fromY) to (toX, toY) while it spins about its own centre from
 * fromDegrees to toDegrees.
 */
public class Rotate3dAnimation extends Animation {
    private final float fromX;
    private final float toX;
    private final float fromY;
    private final float toY;
    private final float fromDegrees;
    private final float toDegrees;
    private float centerX;
    private float centerY;

    public Rotate3dAnimation(float fromX, float toX, float fromY, float toY, float fromDegrees, float toDegrees) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot is in the view's own coordinates: a 200 by 100 view turns about (100, 50).
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        float dx = fromX + (toX - fromX) * interpolatedTime;
        float dy = fromY + (toY - fromY) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        // setRotate resets the matrix and postTranslate is applied after it, so the shift runs
        // along the screen axes, not the rotated ones. At interpolatedTime 0.5, going from 0 to 90
        // degrees and x 0 to 100, the view is turned 45 degrees and moved 50 px.
        matrix.setRotate(degrees, centerX, centerY);
        matrix.postTranslate(dx, dy);
    }
}
