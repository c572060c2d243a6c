package screen.recorder.modules.edit.picture.operation.cut;

import android.graphics.Rect;

/**
 * The four sides of the crop rectangle. Each holds its coordinate in view space (x for LEFT and
 * RIGHT, y for TOP and BOTTOM); there is one crop rectangle at a time.
 */
public enum Edge {
    LEFT, TOP, RIGHT, BOTTOM;

    /** The crop rectangle is never made narrower or shorter than this. */
    public static final int MIN_CROP_LENGTH_PX = 40;

    private float coordinate;

    public void setCoordinate(float coordinate) {
        this.coordinate = coordinate;
    }

    public float getCoordinate() {
        return coordinate;
    }

    public void offset(float distance) {
        coordinate += distance;
    }

    public static float getWidth() {
        return RIGHT.getCoordinate() - LEFT.getCoordinate();
    }

    public static float getHeight() {
        return BOTTOM.getCoordinate() - TOP.getCoordinate();
    }

    /**
     * Moves this edge to the touch point, snapping to the image side within snapMargin and keeping
     * at least MIN_CROP_LENGTH_PX (scaled by the ratio) to the opposite edge.
     */
    void adjustCoordinate(float x, float y, Rect imageRect, float snapMargin, float aspectRatio) {
        switch (this) {
            case LEFT:
                coordinate = x - imageRect.left < snapMargin ? imageRect.left
                        : Math.min(x, Math.min(RIGHT.coordinate - MIN_CROP_LENGTH_PX,
                        RIGHT.coordinate - MIN_CROP_LENGTH_PX * aspectRatio));
                break;
            case TOP:
                coordinate = y - imageRect.top < snapMargin ? imageRect.top
                        : Math.min(y, Math.min(BOTTOM.coordinate - MIN_CROP_LENGTH_PX,
                        BOTTOM.coordinate - MIN_CROP_LENGTH_PX / aspectRatio));
                break;
            case RIGHT:
                coordinate = imageRect.right - x < snapMargin ? imageRect.right
                        : Math.max(x, Math.max(LEFT.coordinate + MIN_CROP_LENGTH_PX,
                        LEFT.coordinate + MIN_CROP_LENGTH_PX * aspectRatio));
                break;
            case BOTTOM:
                coordinate = imageRect.bottom - y < snapMargin ? imageRect.bottom
                        : Math.max(y, Math.max(TOP.coordinate + MIN_CROP_LENGTH_PX,
                        TOP.coordinate + MIN_CROP_LENGTH_PX / aspectRatio));
                break;
        }
    }

    /**
     * Sets this edge from the other three so the rectangle has the given ratio.
     */
    void adjustCoordinate(float aspectRatio) {
        float left = LEFT.coordinate, top = TOP.coordinate, right = RIGHT.coordinate, bottom = BOTTOM.coordinate;
        switch (this) {
            case LEFT:
                coordinate = AspectRatioUtil.calculateLeft(top, right, bottom, aspectRatio);
                break;
            case TOP:
                coordinate = AspectRatioUtil.calculateTop(left, right, bottom, aspectRatio);
                break;
            case RIGHT:
                coordinate = AspectRatioUtil.calculateRight(left, top, bottom, aspectRatio);
                break;
            case BOTTOM:
                coordinate = AspectRatioUtil.calculateBottom(left, top, right, aspectRatio);
                break;
        }
    }

    /**
     * True when this edge lies closer than margin to its side of the image, or beyond it.
     */
    public boolean isOutsideMargin(Rect rect, float margin) {
        switch (this) {
            case LEFT:
                return coordinate - rect.left < margin;
            case TOP:
                return coordinate - rect.top < margin;
            case RIGHT:
                return rect.right - coordinate < margin;
            default:
                return rect.bottom - coordinate < margin;
        }
    }

    /**
     * Puts this edge on its side of the image and returns how far it moved.
     */
    public float snapToRect(Rect rect) {
        float old = coordinate;
        switch (this) {
            case LEFT:
                coordinate = rect.left;
                break;
            case TOP:
                coordinate = rect.top;
                break;
            case RIGHT:
                coordinate = rect.right;
                break;
            case BOTTOM:
                coordinate = rect.bottom;
                break;
        }
        return coordinate - old;
    }
}
