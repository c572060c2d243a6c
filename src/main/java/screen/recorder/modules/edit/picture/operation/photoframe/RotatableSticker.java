/*
 * Represents a bitmap sticker placed by its center point, with a scale, a rotation in degrees and
 * optional flips. draw applies these transforms on the canvas around the center. updateGeometry
 * caches the half-diagonal and its angle so the four rotated corners can be computed for the
 * polygon test in containsPoint. Only refresh, setScale and translate update that cache, while the
 * corners read rotation directly.
 */
package screen.recorder.modules.edit.picture.operation.photoframe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.modules.edit.picture.operation.addtext.PolygonHitTester;

public class RotatableSticker {
    /**
     * Half-diagonal length of the scaled bitmap and its angle from the horizontal in degrees. Both
     * stay 0 until updateGeometry runs, so refresh must be called after construction before hit
     * tests. Example: a 200x100 bitmap at scale 1 gives a radius of about 111.8 and an angle of
     * about 26.57.
     */
    private float radius, angle;

    /**
     * Center of the sticker in canvas coordinates; getCenter returns this same object.
     */
    protected Point position = new Point();
    protected float scale = 1.0f;
    protected float rotation;
    protected final int handleRadius = 50;

    protected Bitmap bitmap;
    Paint bitmapPaint = new Paint();
    private Canvas canvas = null;

    private int borderColor = 0x9affffff;
    private int borderWidth = 3;
    private Paint borderPaint = new Paint();

    protected boolean mirrored;
    protected boolean flippedVertical;
    protected boolean flippedHorizontal;

    public RotatableSticker() {
    }

    /**
     * Point at radius from the center along rotation + initAngle degrees, with y pointing down. In
     * the 200x100 example at rotation 0, initAngle 26.57 gives center + (100, 50), the
     * bottom-right corner.
     */
    private PointF getCornerPoint(float initAngle) {
        PointF point = new PointF();
        double rAngle = (rotation + initAngle) * Math.PI / 180;
        point.x = getCenter().x + (float) (radius * Math.cos(rAngle));
        point.y = getCenter().y + (float) (radius * Math.sin(rAngle));
        return point;
    }

    public void refresh() {
        updateGeometry();
    }

    /**
     * Rejects any scale that would make either scaled side shorter than 25 pixels and leaves scale
     * and geometry unchanged; a 100x400 bitmap accepts 0.25 but not 0.24.
     */
    public void setScale(float scale) {
        if (getBitmapWidth() * scale < 25 || getBitmapHeight() * scale < 25) {
            return;
        } else {
            this.scale = scale;
            updateGeometry();
        }
    }

    public void translate(int dx, int dy) {
        position.x += dx;
        position.y += dy;
        updateGeometry();
    }

    /**
     * Translates to the center and scales, then rotates and flips inside a nested save, and draws
     * the bitmap centered on the origin. The outer restore runs even if drawing throws, so the
     * caller's canvas state is kept.
     */
    public void draw(Canvas canvas) {
        int save = canvas.save();
        try {
            canvas.translate(position.x, position.y);
            canvas.scale(scale, scale);
            int rotateSave = canvas.save();
            canvas.rotate(rotation);
            canvas.scale(flippedHorizontal ? -1 : 1, flippedVertical ? -1 : 1);
            canvas.drawBitmap(bitmap, -getBitmapWidth() / 2, -getBitmapHeight() / 2, bitmapPaint);
            canvas.restoreToCount(rotateSave);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvas.restoreToCount(save);
    }

    public void setMirrored(boolean mirror) {
        mirrored = mirror;
    }

    /**
     * Tests the touch against the four rotated corners, taken in order as a polygon, using the
     * geometry cached by the last updateGeometry.
     */
    public boolean containsPoint(float touchX, float touchY) {

        List<PointF> points = new ArrayList<PointF>();
        points.add(getTopLeftCorner());
        points.add(getTopRightCorner());
        points.add(getBottomRightCorner());
        points.add(getBottomLeftCorner());
        PolygonHitTester hitTester = new PolygonHitTester(points);

        return hitTester.contains(touchX, touchY);
    }

    /**
     * Copies the source pixels into a new ARGB_8888 bitmap of the same size, so the sticker keeps
     * its own bitmap apart from the argument; x and y become the center.
     */
    public RotatableSticker(Bitmap bitmap, int x, int y) {
        this.bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(this.bitmap);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);

        position.x = x;
        position.y = y;

        bitmapPaint.setColor(Color.WHITE);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setStrokeWidth(2);

        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setAntiAlias(true);
    }

    public int getBitmapWidth() {
        if (bitmap != null) {
            return bitmap.getWidth();
        } else {
            return 0;
        }
    }

    public int getBitmapHeight() {
        if (bitmap != null) {
            return bitmap.getHeight();
        } else {
            return 0;
        }
    }

    /**
     * Each corner offsets the cached angle: plus or minus angle for the right side, and 180
     * degrees away from those for the left side.
     */
    protected PointF getTopLeftCorner() {
        return getCornerPoint(angle - 180);
    }

    protected PointF getTopRightCorner() {
        return getCornerPoint(-angle);
    }

    protected PointF getBottomRightCorner() {
        return getCornerPoint(angle);
    }

    protected PointF getBottomLeftCorner() {
        return getCornerPoint(-angle + 180);
    }

    /**
     * atan of halfHeight/halfWidth gives the diagonal's angle; rotation is left out here because
     * getCornerPoint adds it.
     */
    protected void updateGeometry() {
        double halfWidth = getBitmapWidth() * this.scale / 2f;
        double halfHeight = getBitmapHeight() * this.scale / 2f;
        this.radius = (float) Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
        this.angle = (float) Math.toDegrees(Math.atan(halfHeight / halfWidth));
    }

    public void setRotation(float r) {
        rotation = r;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public Point getPosition() {
        return position;
    }

    /**
     * Returns the same Point as getPosition, so changing it moves the sticker without updating the
     * cached geometry.
     */
    public Point getCenter() {
        return position;
    }

    public float getRotation() {
        return rotation;
    }

    public float getScale() {
        return scale;
    }
}
