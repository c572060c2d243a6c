/*
 * Base for a selectable graffiti item that belongs to one pen and keeps a position, rotation,
 * scale and a bounds rectangle that subclasses fill. Touch tests take the item position through
 * GeometryUtils, using the view's degree and the item's baseAngle around centerX/centerY. They
 * then rotate the touch offset back by the combined angle so it can be compared with the unrotated
 * bounds.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract  class GraffitiSelectableItem implements GraffitiElement{
    private GraffitiView.Pen pen;
    private GraffitiColor color;

    public GraffitiSelectableItem(GraffitiView.Pen pen) {
        this.pen = pen;
    }
    private int baseAngle;
    private float rotation;

    public float getRotation() {
        return rotation;
    }

    private float scale;

    public float getScale() {
        return scale;
    }

    /**
     * Bounds are recomputed right after the change, so a subclass's updateBounds sees the new
     * value through getScale.
     */
    public void setScale(float scale) {
        this.scale = scale;
        updateBounds(bounds);
    }

    public int getBaseAngle() {
        return baseAngle;
    }

    /**
     * Converts x,y with GeometryUtils.adjustRotatedPoint for degree and baseAngle around
     * centerX/centerY and keeps the result as the item position; getLocalPoint reads it back
     * through unadjustRotatedPoint with the same arguments.
     */
    public void updatePosition(int degree,float x,float y){
        float[] position = GeometryUtils.adjustRotatedPoint(degree, baseAngle, x, y, centerX, centerY);
        posX = position[0];
        posY = position[1];
    }
    private float posX,posY;
    float centerX,centerY;
    private Rect bounds = new Rect();
    public abstract void draw(Canvas cv,GraffitiView graffitiView,Paint paint);
    public abstract void updateBounds(Rect outRect);
    /**
     * Only the pen the item was created with can hit it, compared by reference. The point is made
     * relative to the item, then rotated by -(degree - baseAngle + rotation), truncated to int.
     * For example, degree 90, baseAngle 0 and rotation 30 rotate it by -120. It is then tested
     * against bounds, whose right and bottom edges count as outside.
     */
    public boolean isPenHit(int degree,float px,float py,GraffitiView.Pen pen){
        if(pen != this.pen) return false;

        float[] posInLayer = getLocalPoint(degree);
        px -= posInLayer[0];
        py -= posInLayer[1];

        //The posX,posY got is not the original point in the bounds(not applied with the rotation and scale),so we need to minus the item's rotation to restore the original bounds to judge if the point is in the bounds
        float[] unrotated=GeometryUtils.rotatePoint((int)-(degree-baseAngle+rotation), px, py, 0, 0);
        return bounds.contains((int) unrotated[0], (int) unrotated[1]);
    }
    public float[] getLocalPoint(int degree){
        return GeometryUtils.unadjustRotatedPoint(degree, baseAngle, posX, posY, centerX, centerY);
    }
    public Rect getBounds(int degree){
        return bounds;
    }
    public GraffitiColor getColor(){
        return color;
    }
    public void setRotation(float r){
        rotation = r;
    }
    private static final float HANDLE_WIDTH = 80;
    /**
     * The rotate handle is a strip to the right of bounds, HANDLE_WIDTH times GeometryUtils.scale
     * wide and as tall as bounds, with edges included; with right 100 and scale 1 it spans x from
     * 100 to 180.
     */
    public boolean isInRotateHandle(int degree,float px,float py){
        //see method isPenHit
        float[] posInLayer = getLocalPoint(degree);
        px -= posInLayer[0]; py -= posInLayer[1];
        float[] unrotated = GeometryUtils.rotatePoint((int) -(degree - baseAngle + rotation), px, py, 0, 0);

        return unrotated[0] >= bounds.right && unrotated[0] <= (bounds.right+HANDLE_WIDTH*GeometryUtils.scale) && unrotated[1] >= bounds.top && unrotated[1] <= bounds.bottom;
    }
}
