/*
 * Draws the brush position on a canvas as three concentric circles sized from the paint size, and
 * records a start-to-end displacement. moveTo takes the current x, y as the start and the target
 * as the end. copy snapshots only that start and end, so the live cursor can keep moving.
 * GraffitiItem reads the displacement to translate copy-pen items.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

import android.graphics.Canvas;
import android.graphics.Paint;

public class BrushCursor {
    private boolean visible = true;
    private boolean pressed = false;
    private float x, y, startX, startY, endX, endY;
    private Paint paint;

    /**
     * End starts equal to the position, while start stays at 0, 0 until moveTo is called.
     */
    public BrushCursor(float x, float y) {
        this.x = x;
        this.y = y;
        this.endX = x;
        this.endY = y;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Sets only the start and end points and leaves x, y at zero and paint unset; copy uses this
     * form to snapshot the displacement.
     */
    public BrushCursor(float startX, float startY, float endX, float endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Radii grow outward from paintSize/2. For paintSize 64 the filled disc has radius 32, the
     * white ring radius 34 with width 4, and the grey outer ring radius 40 with width 16.
     */
    public void draw(Canvas canvas, float paintSize) {
        paint.setStrokeWidth(paintSize / 4f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xaa666666);
        GeometryUtils.drawCircle(canvas, x, y, paintSize / 2 + paintSize / 8f, paint);

        paint.setStrokeWidth(paintSize / 16f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xaaffffff);
        GeometryUtils.drawCircle(canvas, x, y, paintSize / 2 + paintSize / 32f, paint);

        paint.setStyle(Paint.Style.FILL);
        // Fill is translucent red when not pressed and translucent blue when pressed.
        paint.setColor(!pressed ? 0x44ff0000 : 0x44000088);
        GeometryUtils.drawCircle(canvas, x, y, paintSize / 2, paint);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean isPressed() {
        return pressed;
    }

    /**
     * Hit radius is the full paintSize, twice the drawn disc radius; comparing squared distances
     * avoids a square root.
     */
    public boolean containsPoint(float x, float y, float paintSize) {
        return (this.x - x) * (this.x - x)
                + (this.y - y) * (this.y - y) <= paintSize * paintSize;
    }

    /**
     * Start comes from the current position, not the previous end, and x, y stay unchanged until
     * setPosition.
     */
    public void moveTo(float x, float y) {
        this.startX = this.x;
        this.startY = this.y;
        this.endX = x;
        this.endY = y;
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public float getEndX() {
        return endX;
    }

    public float getEndY() {
        return endY;
    }

    public BrushCursor copy() {
        return new BrushCursor(startX, startY, endX, endY);
    }
}
