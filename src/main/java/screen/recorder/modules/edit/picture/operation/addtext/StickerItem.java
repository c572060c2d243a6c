/*
 * An item drawn as a bitmap centred on position, scaled and then rotated about that centre, with
 * optional flips. updateGeometry turns the scaled size into halfDiagonal and diagonalAngle, and
 * the four corners are computed from these together with the current rotation. contains and
 * isNearHandle test touches against those corners, so updateGeometry must run after any change of
 * size or scale. When the item is selected, a border and two handle icons are drawn at its
 * top-left and bottom-right corners.
 */
package screen.recorder.modules.edit.picture.operation.addtext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class StickerItem {

  /**
   * Modes for isNearHandle: delete tests the top-left corner, expand the bottom-right one.
   */
  public static final int MODE_DELETE = 1;
  public static final int MODE_EXPAND = 3;

  protected Point position = new Point();
  protected float rotation;
  protected float scale = 1f;
  protected boolean selected;
  protected Bitmap mainBitmap;
  protected Bitmap scaleBitmap;
  protected Bitmap rotateBitmap;
  protected boolean flipVertical;
  protected boolean flipHorizontal;
  protected boolean editable;

  /**
   * A touch within this many pixels of a handle corner, inclusive, hits that handle.
   */
  protected final int touchRadius = 50;
  Paint bitmapPaint = new Paint();
  private Canvas canvas = null;

  private int borderColor = 0x9AFFFFFF;
  private int borderWidth = 3;
  private Paint borderPaint = new Paint();
  /**
   * Half the scaled diagonal and its angle from the horizontal in degrees; both stay 0 until
   * updateGeometry runs, which puts every corner at the anchor.
   */
  private float halfDiagonal, diagonalAngle;
  int mode = 0;

  public StickerItem() {
  }

  public StickerItem(Bitmap bitmap, int x, int y, Bitmap scaleBitmap, Bitmap rotateBitmap) {
    // Copies the source into a new ARGB_8888 bitmap owned by this item.
    mainBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    canvas = new Canvas(mainBitmap);
    canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
    position.x = x;
    position.y = y;
    this.scaleBitmap = scaleBitmap;
    this.rotateBitmap = rotateBitmap;
    bitmapPaint.setColor(Color.WHITE);
    bitmapPaint.setAntiAlias(true);
    bitmapPaint.setStrokeWidth(2f);
    borderPaint.setStrokeWidth(borderWidth);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setColor(borderColor);
    borderPaint.setAntiAlias(true);
  }

  public StickerItem(String text) {
    borderPaint.setStrokeWidth(borderWidth);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setColor(borderColor);
    borderPaint.setAntiAlias(true);
  }

  public Point getPosition() {
    return position;
  }

  public float getRotation() {
    return rotation;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public float getScale() { return scale; }

  /**
   * The anchor is the centre of the drawn bitmap, so corners and handle gestures are measured from
   * it.
   */
  public Point getAnchor() {
    return position;
  }

  public int getWidth() {
    if (mainBitmap != null) {
      return mainBitmap.getWidth();
    }
    return 0;
  }

  public int getHeight() {
    if (mainBitmap != null) {
      return mainBitmap.getHeight();
    }
    return 0;
  }

  protected PointF getTopLeftHandle() {
    return getPointAtAngle(diagonalAngle - 180);
  }

  protected PointF getTopRightHandle() {
    return getPointAtAngle(-diagonalAngle);
  }

  protected PointF getBottomRightHandle() {
    return getPointAtAngle(diagonalAngle);
  }

  protected PointF getBottomLeftHandle() {
    return getPointAtAngle(-diagonalAngle + 180);
  }

  /**
   * Example: a 200x100 bitmap at scale 1 gives a halfDiagonal of about 111.8 and a diagonalAngle
   * of about 26.57; at rotation 0 the bottom-right corner is offset by (100, 50) and the top-left
   * one by (-100, -50), since screen y grows downward.
   */
  private PointF getPointAtAngle(float deltaAngle) {
    PointF point = new PointF();
    double angle = (rotation + deltaAngle) * Math.PI / 180;
    point.x = getAnchor().x + (float) (halfDiagonal * Math.cos(angle));
    point.y = getAnchor().y + (float) (halfDiagonal * Math.sin(angle));
    return point;
  }

  public boolean contains(float x, float y) {
    List<PointF> containerPoints = new ArrayList<PointF>();
    containerPoints.add(getTopLeftHandle());
    containerPoints.add(getTopRightHandle());
    containerPoints.add(getBottomRightHandle());
    containerPoints.add(getBottomLeftHandle());
    PolygonHitTester hitTester = new PolygonHitTester(containerPoints);
    return hitTester.contains(x, y);
  }

  /**
   * mode must be MODE_DELETE or MODE_EXPAND.
   */
  public boolean isNearHandle(float x, float y, int mode) {
    PointF point = null;
    if (MODE_DELETE == mode) point = getTopLeftHandle();
    else if (MODE_EXPAND == mode) point = getBottomRightHandle();
    // Both handle icons are drawn centred on their corners, so the hit centre is the corner.
    float dx = x - point.x;
    float dy = y - point.y;
    double length = Math.sqrt(dx * dx + dy * dy);
    return Math.abs((float)length) <= this.touchRadius;
  }

  protected void updateGeometry() {
    double halfWidth = getWidth() * scale / 2;
    double halfHeight = getHeight() * scale / 2;
    halfDiagonal = (float) Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);
    diagonalAngle = (float) Math.toDegrees(Math.atan(halfHeight / halfWidth));
  }

  public void onPositionChanged(Point point) {
    updateGeometry();
  }

  /**
   * No geometry update is needed, because the corner methods read rotation directly.
   */
  public void setRotation(float rotation) {
    this.rotation = rotation;
  }

  public void setScale(float s) {
    // keep the item at least 25px in each direction
    if (getWidth() * s >= 25 && getHeight() * s >= 25) {
      scale = s;
      updateGeometry();
    }
  }

  public void translate(int dx, int dy) {
    position.x += dx;
    position.y += dy;
    updateGeometry();
  }

  public void draw(Canvas canvas) {
    // Translating first, then scaling and rotating, makes the item scale and turn about its
    // centre; the bitmap is drawn offset by half its size so that it is centred.
    int countRestore = canvas.save();
    try {
      canvas.translate(position.x, position.y);
      canvas.scale(scale, scale);

      int count = canvas.save();
      canvas.rotate(rotation);
      canvas.scale(this.flipHorizontal ? -1 : 1, this.flipVertical ? -1 : 1);
      canvas.drawBitmap(mainBitmap, -getWidth() / 2, -getHeight() / 2, bitmapPaint);
      canvas.restoreToCount(count);
    } catch (Exception e) {
      e.printStackTrace();
    }
    canvas.restoreToCount(countRestore);
  }

  private void drawBorder(Canvas canvas) {
    if (borderWidth > 0) {
      try {
        // The rectangle is in unscaled bitmap units, inset by half the stroke width (1 pixel after
        // integer division) so the stroke stays inside the bitmap.
        RectF rect = new RectF(borderWidth / 2, borderWidth / 2, getWidth() - borderWidth / 2, getHeight() - borderWidth / 2);
        PointF tl = getTopLeftHandle();
        // The border is scaled and rotated from the top-left corner, which lines it up with the
        // corner geometry.
        canvas.translate(tl.x, tl.y);
        canvas.scale(scale, scale);
        canvas.rotate(rotation);
        canvas.scale(this.flipHorizontal ? -1 : 1, this.flipVertical ? -1 : 1);
        canvas.drawRoundRect(rect, 6f, 6f, borderPaint);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void drawWithHandles(Canvas canvas) {
    // drawBorder leaves its transforms on the canvas, so the save and restore keep the icons in
    // view coordinates.
    int countRestore = canvas.save();
    drawBorder(canvas);
    canvas.restoreToCount(countRestore);

    PointF pr = getTopLeftHandle();
    // The top-left icon marks the delete target and the bottom-right icon marks the expand target.
    canvas.drawBitmap(rotateBitmap, pr.x - rotateBitmap.getWidth()/2, pr.y - rotateBitmap.getHeight()/2, bitmapPaint);

    PointF br = getBottomRightHandle();
    canvas.drawBitmap(scaleBitmap, br.x - scaleBitmap.getWidth()/2, br.y - scaleBitmap.getHeight()/2, bitmapPaint);
  }

  public boolean isEditable() {
    return editable;
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
  }
}
