package screen.recorder.modules.edit.picture.operation.cut;

import android.graphics.Rect;

/**
 * Drags a corner. One edge follows the touch and the other is derived from the target ratio.
 */
class EdgePairAdjuster extends EdgeAdjuster {

    /**
     * Constructor that accepts the two {@link Edge}s
     * this {@link EdgeAdjuster} will be handling.
     */
    EdgePairAdjuster(Edge edge1, Edge edge2) {
        super(edge1, edge2);
    }

    @Override
    void adjust(final float x, final float y, float ratio, Rect rect, float margin) {
        final EdgePair pair = selectEdges(x, y, ratio);
        final Edge edge1 = pair.edge1;
        final Edge edge2 = pair.edge2;

        edge1.adjustCoordinate(x, y, rect, margin, ratio);
        edge2.adjustCoordinate(ratio);

        // If we're now outside the bounds, adjust the other edge
        // so that the aspect ratio is maintained.
        if (edge2.isOutsideMargin(rect, margin)) {
            edge2.snapToRect(rect);
            edge1.adjustCoordinate(ratio);
        }
    }

}
