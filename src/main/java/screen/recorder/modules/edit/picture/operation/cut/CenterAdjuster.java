/*
 * Moves the whole crop box so its center follows the touch point, keeping its width and height,
 * then shifts it back inside the bounds if an edge has passed the margin. The ratio argument is
 * ignored, because moving the box never changes its shape.
 */
package screen.recorder.modules.edit.picture.operation.cut;

import android.graphics.Rect;

class CenterAdjuster extends EdgeAdjuster {
    CenterAdjuster() {
        // No edge pair is needed, since adjustEdges is overridden to move all four shared Edge
        // constants together.
        super(null, null);
    }

    @Override
    void adjust(float x, float y, float ratio, Rect rect, float margin) {
        adjustEdges(x, y, rect, margin);
    }

    @Override
    void adjustEdges(float x, float y, Rect rect, float margin) {
        float left = Edge.LEFT.getCoordinate();
        float top = Edge.TOP.getCoordinate();
        float right = Edge.RIGHT.getCoordinate();
        float bottom = Edge.BOTTOM.getCoordinate();
        float centerX = (left + right) / 2;
        float centerY = (top + bottom) / 2;
        // Example: left 100 and right 300 give centerX 200, so a touch at x 250 gives offsetX 50
        // and the edges move to 150 and 350.
        float offsetX = x - centerX;
        float offsetY = y - centerY;

        // Move the coordinates to the touch point.
        Edge.LEFT.offset(offsetX);
        Edge.TOP.offset(offsetY);
        Edge.RIGHT.offset(offsetX);
        Edge.BOTTOM.offset(offsetY);

        // Check if we're moving out of acceptable range.  If so, adjust the coordinates so we don't.
        if (Edge.LEFT.isOutsideMargin(rect, margin)) {
            // The snap delta is added to the opposite edge so the width is kept. Right is checked
            // only when left is within the margin.
            float delta = Edge.LEFT.snapToRect(rect);
            Edge.RIGHT.offset(delta);
        } else if (Edge.RIGHT.isOutsideMargin(rect, margin)) {
            float delta = Edge.RIGHT.snapToRect(rect);
            Edge.LEFT.offset(delta);
        }
        if (Edge.TOP.isOutsideMargin(rect, margin)) {
            float delta = Edge.TOP.snapToRect(rect);
            Edge.BOTTOM.offset(delta);
        } else if (Edge.BOTTOM.isOutsideMargin(rect, margin)) {
            float delta = Edge.BOTTOM.snapToRect(rect);
            Edge.TOP.offset(delta);
        }
    }
}
