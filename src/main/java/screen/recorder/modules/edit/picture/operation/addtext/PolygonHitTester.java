/*
 * Point-in-polygon test used for the four corners of a rotated item: the vertex coordinates are
 * copied into arrays once, and contains applies the even-odd rule to them.
 */
package screen.recorder.modules.edit.picture.operation.addtext;

import android.graphics.PointF;

import java.util.List;

public class PolygonHitTester {
  private int count;
  private float[] xs;
  private float[] ys;

  public PolygonHitTester(List<PointF> points) {
    count = points.size();
    xs = new float[count];
    ys = new float[count];

    for (int i = 0; i < count; i++) {
      xs[i] = points.get(i).x;
      ys[i] = points.get(i).y;
    }
  }

  // ray casting: toggles on every polygon edge crossed left of the point
  public boolean contains(float x, float y) {
    boolean result = false;
    for (int i = 0, j = count - 1; i < count; j = i++) {
      // Only edges that straddle the horizontal line through y count; the half-open test counts a
      // vertex on that line once and keeps ys[j] - ys[i] nonzero below.
      if ((ys[i] < y && ys[j] >= y)
          | (ys[j] < y && ys[i] >= y)) {
        if (xs[i] + (y - ys[i]) / (ys[j] - ys[i]) * (xs[j] - xs[i]) < x) {
          result = !result;
        }
      }
    }
    return result;
  }
}
