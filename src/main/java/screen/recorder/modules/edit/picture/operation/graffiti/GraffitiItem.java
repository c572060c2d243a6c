/*
 * One recorded graffiti stroke. It holds pen, shape, size and color, plus either a start/end
 * segment or a Path, captured with the view rotation and pivot at drawing time. pathRotatedTo
 * rotates a copy of the path with a Matrix. startPointAt and endPointAt go through
 * GeometryUtils.unadjustRotatedPoint. transformMatrixAt turns the cursor's start-to-end
 * displacement into a translation for copy-pen items. The two factories fill the package-private
 * fields.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

import android.graphics.Matrix;
import android.graphics.Path;

public class GraffitiItem implements GraffitiElement {
    GraffitiView.Pen pen;
    GraffitiView.Shape shape;
    float paintSize;
    GraffitiColor color;
    /**
     * Coordinates, pivot and path are in the frame of the rotation field. The pivot is stored
     * unswapped and is swapped whenever that rotation is 90 or 270.
     */
    float endX, endY, pivotX, pivotY, startX, startY;
    Path path;
    int rotation = 0;
    private Matrix transformMatrix = new Matrix();
    BrushCursor cursor;


    /**
     * With no rotation change the stored path itself is returned, not a copy, so caller changes
     * would alter the item.
     */
    public Path pathRotatedTo(int rotation) {
        int degree = rotation - this.rotation;
        if (degree == 0) {
            return path;
        };

        // Works on a copy so the stored path keeps its original frame.
        Path p = new Path(path);
        Matrix matrix = new Matrix();
        float pivotX = this.pivotX;
        float pivotY = this.pivotY;

        // 当前角度为 90 或 270 时，实际中心点为 (pivotY, pivotX)
        if (this.rotation == 90 || this.rotation == 270) {
            float tmp = pivotX;
            pivotX = pivotY;
            pivotY = tmp;
        }

        // Take pivot (50, 100) at rotation 0 turning to 90. The path rotates around (50, 100), and
        // the quarter turn then adds a translation of (50, -50).
        matrix.setRotate(degree, pivotX, pivotY);

        // 中心点偏移量
        if (Math.abs(degree) == 90 || Math.abs(degree) == 270) {
            float offset = pivotY - pivotX;
            matrix.postTranslate(offset, -offset);
        }

        p.transform(matrix);

        return p;
    }

    /**
     * Uses the same pivot swap and quarter-turn offset as pathRotatedTo, so the points line up
     * with the rotated path.
     */
    public float[] startPointAt(int newR) {
        return GeometryUtils.unadjustRotatedPoint(newR, rotation, startX, startY, pivotX, pivotY);
    }

    public float[] endPointAt(int newR) {
        return GeometryUtils.unadjustRotatedPoint(newR, rotation, endX, endY, pivotX, pivotY);
    }

    /**
     * Segment items leave path null; path items leave the start and end coordinates at zero.
     */
    static GraffitiItem createSegmentItem(GraffitiView.Pen pen, GraffitiView.Shape shape, float paintSize, GraffitiColor color,
                                          float startX, float startY, float endX, float endY, int rotation, float pivotX, float pivotY,
                                          BrushCursor cursor) {
        GraffitiItem item = new GraffitiItem();
        item.pen = pen;
        item.shape = shape;
        item.paintSize = paintSize;
        item.color = color;
        item.startX = startX;
        item.startY = startY;
        item.endX = endX;
        item.endY = endY;
        item.rotation = rotation;
        item.pivotX = pivotX;
        item.pivotY = pivotY;
        item.cursor = cursor;

        return item;
    }

    static GraffitiItem createPathItem(GraffitiView.Pen pen, GraffitiView.Shape shape, float paintSize, GraffitiColor color,
                                       Path path, int rotation, float pivotX, float pivotY, BrushCursor cursor) {
        GraffitiItem item = new GraffitiItem();
        item.pen = pen;
        item.shape = shape;
        item.paintSize = paintSize;
        item.color = color;
        item.path = path;
        item.rotation = rotation;
        item.pivotX = pivotX;
        item.pivotY = pivotY;
        item.cursor = cursor;

        return item;
    }

    /**
     * Returns the shared matrix field, so each call overwrites the previous result. For pens other
     * than COPY it is returned without being reset or changed.
     */
    public Matrix transformMatrixAt(int rotation) {
        if (transformMatrix == null) {
            return null;
        }

        if (pen == GraffitiView.Pen.COPY) {
            transformMatrix.reset();
            int degree = rotation - this.rotation;

            if (degree == 0) {
                // The translation is the cursor's end minus its start. A start of (10, 20) and an
                // end of (40, 60) give (30, 40).
                transformMatrix.postTranslate(cursor.getEndX() - cursor.getStartX(),
                        cursor.getEndY() - cursor.getStartY());
            } else {
                float pivotX = this.pivotX;
                float pivotY = this.pivotY;

                // 获得当前的实际中心点
                if (this.rotation == 90 || this.rotation == 270) {
                    float tmp = pivotX;
                    pivotX = pivotY;
                    pivotY = tmp;
                }

                // Both cursor points are rotated and shifted the same way as the path, and their
                // difference becomes the translation.
                float[] end = GeometryUtils.rotatePoint(degree, cursor.getEndX(), cursor.getEndY(), pivotX, pivotY);
                float[] start = GeometryUtils.rotatePoint(degree, cursor.getStartX(), cursor.getStartY(), pivotX, pivotY);

                // 矫正中心点偏移量
                if (Math.abs(degree) == 90 || Math.abs(degree) == 270) {
                    float offset = pivotY - pivotX;
                    end[0] += offset;
                    end[1] += -offset;
                    start[0] += offset;
                    start[1] += -offset;
                }

                transformMatrix.postTranslate(end[0] - start[0], end[1] - start[1]);
            }
        }

        return transformMatrix;
    }
}
