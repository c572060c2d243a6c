/*
 * Drags one crop side, then for a fixed ratio spreads the change needed in the perpendicular span
 * equally over both perpendicular edges. Any of those edges that passes the margin is snapped back
 * to the image, and the dragged side is then worked out again from the ratio.
 */
package screen.recorder.modules.edit.picture.operation.cut;

import android.graphics.Rect;

/**
 * Drags one side. With a fixed ratio the two perpendicular sides grow or shrink evenly to keep it.
 */
class SideEdgeAdjuster extends EdgeAdjuster {
    private final Edge edge;

    SideEdgeAdjuster(Edge edge) {
        super(edge == Edge.TOP || edge == Edge.BOTTOM ? edge : null,
                edge == Edge.LEFT || edge == Edge.RIGHT ? edge : null);
        this.edge = edge;
    }

    @Override
    void adjust(float x, float y, float ratio, Rect rect, float margin) {
        edge.adjustCoordinate(x, y, rect, margin, ratio);
        boolean horizontal = edge == Edge.TOP || edge == Edge.BOTTOM;
        Edge first = horizontal ? Edge.LEFT : Edge.TOP;
        Edge second = horizontal ? Edge.RIGHT : Edge.BOTTOM;
        // Top dragged with height 200 and ratio 1.5 gives a target width of 300; a current width
        // of 240 gives half 30, so left moves 30 out and right moves 30 out.
        float target = horizontal ? Edge.getHeight() * ratio : Edge.getWidth() / ratio;
        float half = (target - (second.getCoordinate() - first.getCoordinate())) / 2;
        first.offset(-half);
        second.offset(half);
        boolean snapped = false;
        if (first.isOutsideMargin(rect, margin)) {
            first.snapToRect(rect);
            snapped = true;
        }
        if (second.isOutsideMargin(rect, margin)) {
            second.snapToRect(rect);
            snapped = true;
        }
        if (snapped) {
            edge.adjustCoordinate(ratio);
        }
    }
}
