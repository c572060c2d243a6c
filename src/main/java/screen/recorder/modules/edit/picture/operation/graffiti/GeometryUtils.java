/*
 * Static drawing and geometry helpers for the graffiti editor. They cover thin wrappers over
 * Canvas drawing, an arrow built from two filled triangles, a 0 to 360 degree direction angle and
 * point rotation around a pivot. adjustRotatedPoint and unadjustRotatedPoint move a point between
 * two view rotations. For quarter turns they swap the pivot's coordinates and shift by their
 * difference, since width and height trade places. GraffitiItem uses the unadjust form to place
 * its stored points at another rotation.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

public class GeometryUtils {
    public static float scale = 1.0f;

    /**
     * 画圆
     *
     * @param cx     圆心x坐标
     * @param cy     圆心y坐标
     * @param radius 半径
     */
    public static void drawCircle(Canvas canvas, float cx, float cy, float radius, Paint paint) {
        canvas.drawCircle(cx, cy, radius, paint);
    }


    /**
     * 绘制带箭头线段
     *
     * @param x0     起点x坐标
     * @param y0     起点y坐标
     * @param x1     终点x坐标
     * @param y1     终点y坐标
     */
    public static void drawArrow(Canvas canvas, float x0, float y0, float x1, float y1, Paint paint) {
        // 箭头大小由线的粗细决定
        float strokeWidth = paint.getStrokeWidth();
        // Arrow size scales with stroke width. Stroke 8 gives arrowLength 8, halfWidth 4,
        // quarterWidth 2 and a shaft half-angle of atan(2/8), about 14 degrees.
        double arrowLength = strokeWidth;
        double halfWidth = strokeWidth / 2f;
        double quarterWidth = halfWidth / 2;
        double angle = Math.atan(quarterWidth / arrowLength);
        //纠正箭头的偏移量
        double relaX = 5;
        // 计算点坐标
        double[] point1, point2;
        // 画线身（起点到终点附近的三角形）
        double lineSize = Math.sqrt(quarterWidth * halfWidth / 2 + arrowLength * arrowLength) - relaX;
        // Rotating the line direction by plus and minus the half-angle, scaled to lineSize, gives
        // two offsets back from the end. The shaft is the thin triangle from the start to those
        // two points. Stroke 8 gives lineSize sqrt(4 + 64) - 5, about 3.25.
        point1 = rotateVector(x1 - x0, y1 - y0, angle, true, lineSize);
        point2 = rotateVector(x1 - x0, y1 - y0, -angle, true, lineSize);
        Path path = new Path();
        path.moveTo(x0, y0);
        path.lineTo((float) (x1 - point1[0]), (float) (y1 - point1[1]));
        path.lineTo((float) (x1 - point2[0]), (float) (y1 - point2[1]));
        path.close();
        canvas.drawPath(path, paint);
        // 画终点处的箭头
        double angle2 = Math.atan(halfWidth / arrowLength);
        double lineSize2 = Math.sqrt(halfWidth * halfWidth + arrowLength * arrowLength);
        point1 = rotateVector(x1 - x0, y1 - y0, angle2, true, lineSize2);
        point2 = rotateVector(x1 - x0, y1 - y0, -angle2, true, lineSize2);
        float x2 = (float) (x1 - point1[0]);
        float y2 = (float) (y1 - point1[1]);
        float x3 = (float) (x1 - point2[0]);
        float y3 = (float) (y1 - point2[1]);
        Path path2 = new Path();
        path2.moveTo(x1, y1);
        path2.lineTo(x2, y2);
        path2.lineTo(x3, y3);
        path2.close();
        canvas.drawPath(path2, paint);
    }

    /**
     * 画线段
     */
    public static void drawLine(Canvas canvas, float x0, float y0, float x1, float y1, Paint paint) {
        canvas.drawLine(x0, y0, x1, y1, paint);
    }

    /**
     * <p/>
     * 计算两点之间的倾斜角度
     * <p/>
     */
    public static float angleBetween(float startX, float startY, float endX, float endY) {
        float x = endX - startX;
        float y = endY - startY;
        // atan returns -90 to 90 degrees, and the branches below add 180 or 360 to map the result
        // into 0 to 360. For dx -1, dy -1, atan(1) gives 45, returned as 225. Equal points hit the
        // first branch and return 0 before the 0/0 result is used.
        float angle = (float) ((float) Math.atan(y / x) / (2 * Math.PI) * 360);
        if (x >= 0 && y == 0) {
            return 0;
        } else if (x < 0 && y == 0) {
            return 180;
        } else if (x == 0 && y > 0) {
            return 90;
        } else if (x == 0 && y < 0) {
            return 270;
        } else if (x > 0 && y > 0) {
            return angle;
        } else if (x < 0 && y > 0 || x < 0 && y < 0) {
            return 180 + angle;
        } else if (x > 0 && y < 0) {
            return 360 + angle;
        }

        // Reached only when a coordinate is NaN, since the branches above cover every other sign
        // combination.
        return angle;
    }

    public static void drawRectCorners(Canvas canvas, float x0, float y0, float x1, float y1, Paint paint) {
        // Orders each axis so Canvas always gets left <= right and top <= bottom, whichever corner
        // the drag started from.
        if (x0 < x1) {
            if (y0 < y1) {
                canvas.drawRect(x0, y0, x1, y1, paint);
            } else {
                canvas.drawRect(x0, y1, x1, y0, paint);
            }
        } else {
            if (y0 < y1) {
                canvas.drawRect(x1, y0, x0, y1, paint);
            } else {
                canvas.drawRect(x1, y1, x0, y0, paint);
            }
        }
    }

    public static void setScale(float scale) {
        GeometryUtils.scale = scale;
    }

    /**
     * Rotates by an angle in radians. With changeLength the result is rescaled to newLen, so a zero
     * vector gives NaN.
     */
    public static double[] rotateVector(float x, float y, double angle, boolean changeLength, double newLen) {
        // Standard 2D rotation matrix; with changeLength the rotated vector is normalized and then
        // scaled to newLen.
        double vx = x * Math.cos(angle) - y * Math.sin(angle);
        double vy = x * Math.sin(angle) + y * Math.cos(angle);
        if (changeLength) {
            double d = Math.sqrt(vx * vx + vy * vy);
            vx = vx / d * newLen;
            vy = vy / d * newLen;
            return new double[]{vx, vy};
        }
        return new double[]{vx, vy};
    }

    /**
     * <p/>
     * <p/>
     * 将点 rotate 度
     * <p/>
     */
    public static float[] rotatePoint(int rotate, float px, float py, float pivotX, float pivotY) {
        float[] points = new float[2];
        // Degrees pass through a float on the way to radians, so results carry float precision.
        // Rotating (10, 0) by 90 around (0, 0) gives about (0, 10).
        double radians = (float) (rotate * Math.PI / 180);
        points[0] = (float) ((px - pivotX) * Math.cos(radians) - (py - pivotY)
                * Math.sin(radians) + pivotX);
        points[1] = (float) ((px - pivotX) * Math.sin(radians) + (py - pivotY)
                * Math.cos(radians) + pivotY);
        return points;
    }

    /**
     * <p/>
     * 将当前角度为 oldR 的点 (px, py), 调整至目标角度 newR
     * <p/>
     *
     * @param newRotation 目标角度
     * @param oldRotation 当前角度
     * @return 调整后的 x,y
     */
    public static float[] adjustRotatedPoint(int newRotation, int oldRotation, float px, float py, float pivotX,
                                             float pivotY) {
        // Unless the old rotation is 90 or 270, the pivot is swapped first. For quarter turns the
        // point is then shifted and rotated by -rotate around the pivot with x and y exchanged.
        // For new 90, old 0, pivot (50, 100) and point (0, 0): the pivot becomes (100, 50), the
        // point shifts to (-50, 50), and rotating by -90 around (50, 100) gives (0, 200).
        int rotate = newRotation - oldRotation;
        if (rotate != 0) {
            if (oldRotation != 90 && oldRotation != 270) {
                float t = pivotY;
                pivotY = pivotX;
                pivotX = t;
            }

            // 中心点偏移量
            if (Math.abs(rotate) == 90 || Math.abs(rotate) == 270) {
                float offset = pivotX - pivotY;
                px -= offset;
                py -= -offset;
            }

            return rotatePoint(-rotate, px, py, pivotY, pivotX);
        }

        // No rotation change returns a new array holding the same point.
        float[] point = new float[2];
        point[0] = px;
        point[1] = py;
        return point;
    }

    /**
     * <p/>
     * <p/>
     * 将当前角度为 oldR 的点 (px, py), 还原至角度 newR
     * <p/>
     */
    public static float[] unadjustRotatedPoint(int newRotation, int oldRotation, float px, float py, float pivotX,
                                               float pivotY) {
        // Swaps the pivot only when the old rotation is 90 or 270, rotates by +rotate, and for
        // quarter turns shifts the result. For new 90, old 0, pivot (50, 100) and point (0, 0):
        // rotating gives (150, 50), and the offset 50 moves it to (200, 0).
        int rotate = newRotation - oldRotation;
        if (rotate != 0) {
            if (oldRotation == 90 || oldRotation == 270) {
                float t = pivotX;
                pivotX = pivotY;
                pivotY = t;
            }

            float[] points = rotatePoint(rotate, px, py, pivotX, pivotY);

            // 中心点偏移量
            if (Math.abs(rotate) == 90 || Math.abs(rotate) == 270) {
                float offset = pivotY - pivotX;
                points[0] += offset;
                points[1] += -offset;
            }

            return points;
        }

        float[] point = new float[2];
        point[0] = px;
        point[1] = py;
        return point;
    }
}
