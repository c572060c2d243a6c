package screen.recorder.modules.edit.picture.operation.cut;

import android.graphics.Rect;

/**
 * Handles the moving of {@link Edge}s.
 */
abstract class EdgeAdjuster {
    private Edge startEdge;
    private Edge endEdge;

    /**
     * One instance is created per adjuster and reordered by selectEdges. Every call returns this
     * same shared object.
     */
    private EdgePair edgePair;

    EdgeAdjuster(Edge startEdge, Edge endEdge) {
        this.startEdge = startEdge;
        this.endEdge = endEdge;
        this.edgePair = new EdgePair(this.startEdge, this.endEdge);
    }

    /**
     * Gets the {@link EdgePair}.
     *
     * @return {@link EdgePair}
     */
    EdgePair getEdgePair() {
        return edgePair;
    }

    /**
     * Moves the handled edges to the given x and y coordinates.
     *
     * @param x      touch x
     * @param y      touch y
     * @param ratio  target aspect ratio
     * @param rect   bounds the edges must stay in
     * @param margin snap margin
     */
    abstract void adjust(float x, float y, float ratio, Rect rect, float margin);

    /**
     * Orders the handled edges by comparing the aspect ratio at the given
     * x and y coordinates with the target ratio.
     *
     * @param x     touch x
     * @param y     touch y
     * @param ratio target aspect ratio
     */
    EdgePair selectEdges(float x, float y, float ratio) {
        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();

        // Only the handled edges take the touch coordinate; the rest keep their current position.
        // Together they give the rectangle this drag would produce.
        final float potentialLeft = endEdge == Edge.LEFT ? x : left;
        final float potentialTop = startEdge == Edge.TOP ? y : top;
        final float potentialRight = endEdge == Edge.RIGHT ? x : right;
        final float potentialBottom = startEdge == Edge.BOTTOM ? y : bottom;

        final float currentRatio = AspectRatioUtil.calculateAspectRatio(potentialLeft, potentialTop, potentialRight, potentialBottom);
        // When the ratio at the touch point exceeds the target, endEdge becomes edge1 and
        // startEdge becomes edge2. Otherwise the order is reversed. edge1 is placed at the touch
        // and edge2 is derived from the ratio.
        if (currentRatio > ratio) {
            edgePair.edge1 = endEdge;
            edgePair.edge2 = startEdge;
        } else {
            edgePair.edge1 = startEdge;
            edgePair.edge2 = endEdge;
        }
        return edgePair;

    }

    /**
     * Offsets the {@link Edge} coordinates by the given x,y pair.
     *
     * @param x      touch x
     * @param y      touch y
     * @param rect   bounds the edges must stay in
     * @param margin snap margin
     */
    void adjustEdges(float x, float y, Rect rect, float margin) {
        // Each non-null edge follows the touch on its own, with a ratio of 1 passed. Null slots
        // are skipped.
        EdgePair pair = getEdgePair();
        final Edge edge1 = pair.edge1;
        final Edge edge2 = pair.edge2;
        if (edge1 != null) {
            edge1.adjustCoordinate(x, y, rect, margin, 1);
        }
        if (edge2 != null) {
            edge2.adjustCoordinate(x, y, rect, margin, 1);
        }
    }

}
