package screen.recorder.modules.edit.picture.operation.cut;

import android.content.Context;
import android.util.Pair;
import android.util.TypedValue;

/**
 * Helper class that assists with manipulating the crop handles.  Contains static
 * helper methods for determining crop handle positions and sizes.
 */
public class CropHandleHelper {

    /**
     * Calculates and returns the edge length of the handles used to crop images. The handles are square.
     *
     * @param context context.
     * @return the edge length in pixels.
     */
    public static float getHandleSize(Context context) {
        // Converts 24dp to pixels for the current density. For example, a density of 3.0 gives 72
        // px.
        float size = 24f;
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());
    }


    /**
     * Gets the offset of the drag handle radius to the event position when user touches the crop handles.
     *
     * @param handle        Touched handle.
     * @param x             Event's x (motion).
     * @param y             Event's y (motion).
     * @param left          Left of the handle layer.
     * @param top           Top of the handle layer.
     * @param right         Right of the handle layer.
     * @param bottom        Bottom of the handle layer.
     * @return Pair with the (X,Y) offset of the touched handle.
     */
    public static Pair<Float, Float> getHandleOffset(Handle handle, float x, float y, float left, float top,
                                                     float right, float bottom) {
        // With no handle touched, this returns null rather than a zero offset, so callers must
        // check for null.
        if (handle == null) {
            return null;
        }

        float offsetX = 0f;
        float offsetY = 0f;

        // Offset from the touch to the handle's anchor. Adding it to later touch positions puts
        // them back on that corner, edge line or center.
        switch (handle) {
            case TOP_LEFT:
                offsetX = left - x;
                offsetY = top - y;
                break;
            case TOP_RIGHT:
                offsetX = right - x;
                offsetY = top - y;
                break;
            case BOTTOM_LEFT:
                offsetX = left - x;
                offsetY = bottom - y;
                break;
            case BOTTOM_RIGHT:
                offsetX = right - x;
                offsetY = bottom - y;
                break;
            // Side handles get an offset only along their own axis; the other component stays 0.
            case LEFT:
                offsetX = left - x;
                offsetY = 0f;
                break;
            case TOP:
                offsetY = top - y;
                break;
            case RIGHT:
                offsetX = right - x;
                offsetY = 0f;
                break;
            case BOTTOM:
                offsetY = bottom - y;
                break;
            case CENTER:
                // Measured to the rectangle's midpoint, which is the point CenterAdjuster
                // re-centers on.
                offsetX = ((right + left) / 2f) - x;
                offsetY = ((top + bottom) / 2f) - y;
                break;
        }
        return new Pair<>(offsetX, offsetY);
    }

    //Determines which edge is being touched by the given x and y.
    public static Handle findTouchedHandle(float x, float y, float left, float top, float right, float bottom, float targetRadius) {

        if (isNearCorner(x, y, left, top, targetRadius)) {
            return Handle.TOP_LEFT;
        } else if (isNearCorner(x, y, right, top, targetRadius)) {
            return Handle.TOP_RIGHT;
        } else if (isNearCorner(x, y, left, bottom, targetRadius)) {
            return Handle.BOTTOM_LEFT;
        } else if (isNearCorner(x, y, right, bottom, targetRadius)) {
            return Handle.BOTTOM_RIGHT;
        } else if (isInsideRect(x, y, left, top, right, bottom) && isCenterDragEnabled()) {
            return Handle.CENTER;
        } else if (isOnHorizontalEdge(x, y, left, right, top, targetRadius)) {
            return Handle.TOP;
        } else if (isOnHorizontalEdge(x, y, left, right, bottom, targetRadius)) {
            return Handle.BOTTOM;
        } else if (isOnVerticalEdge(x, y, left, top, bottom, targetRadius)) {
            return Handle.LEFT;
        } else if (isOnVerticalEdge(x, y, right, top, bottom, targetRadius)) {
            return Handle.RIGHT;
        } else if (isInsideRect(x, y, left, top, right, bottom) && !isCenterDragEnabled()) {
            // When the center cannot be dragged, we should also allow the user to move the crop map by touching
            // anywhere where there is not another handle. The simplest way of implementing that is to design the
            // center handle to be as large as possible, and put it at the bottom of the z-order, letting other
            // handles be touched instead when there's an overlap.
            return Handle.CENTER;
        } else {
            return null;
        }
    }

    private static boolean isCenterDragEnabled() {
        return !CropOverlayView.isCenterDragDisabled();
    }

    /**
     * Check if the given x,y lies within targetRadius of (handleX,handleY)
     * on both axes.
     */
    private static boolean isNearCorner(float x, float y, float handleX, float handleY, float targetRadius) {
        // The hit area is a square, not a circle. With a radius of 20, a point 15 px off on both
        // axes (about 21 px away) still counts.
        return (Math.abs(x - handleX) <= targetRadius) && (Math.abs(y - handleY) <= targetRadius);
    }

    /**
     * Check if the given x falls in the horizontal edge with bounds left, right
     * and edgeY.
     */
    private static boolean isOnHorizontalEdge(float x, float y, float left, float right, float edgeY, float targetRadius) {
        // Strict comparisons, so a point with x exactly at left or right is not on this edge.
        return (x > left) && (x < right) && (Math.abs(y - edgeY) <= targetRadius);
    }

    /**
     * Check if the given y falls in the vertical edge with bounds top, bottom
     * and edgeX.
     */
    private static boolean isOnVerticalEdge(float x, float y, float edgeX, float top, float bottom, float targetRadius) {
        return (Math.abs(x - edgeX) <= targetRadius) && (y > top) && (y < bottom);
    }

    private static boolean isInsideRect(float x, float y, float left, float top, float right, float bottom) {
        // Strict comparisons, so points on the border count as outside.
        return (x > left) && (x < right) && (y > top) && (y < bottom);
    }
}
