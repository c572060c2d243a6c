package screen.recorder.modules.edit.picture.operation.cut;

import android.graphics.Rect;

/**
 * The parts of the crop rectangle a touch can grab; each moves its edges through an adjuster.
 */
public enum Handle {
    TOP_LEFT(new EdgePairAdjuster(Edge.TOP, Edge.LEFT)),
    TOP_RIGHT(new EdgePairAdjuster(Edge.TOP, Edge.RIGHT)),
    BOTTOM_LEFT(new EdgePairAdjuster(Edge.BOTTOM, Edge.LEFT)),
    BOTTOM_RIGHT(new EdgePairAdjuster(Edge.BOTTOM, Edge.RIGHT)),
    LEFT(new SideEdgeAdjuster(Edge.LEFT)),
    TOP(new SideEdgeAdjuster(Edge.TOP)),
    RIGHT(new SideEdgeAdjuster(Edge.RIGHT)),
    BOTTOM(new SideEdgeAdjuster(Edge.BOTTOM)),
    CENTER(new CenterAdjuster());

    private final EdgeAdjuster adjuster;

    Handle(EdgeAdjuster adjuster) {
        this.adjuster = adjuster;
    }

    /** Free ratio: the grabbed edges follow the touch. */
    public void updateCropWindow(float x, float y, Rect imageRect, float snapRadius) {
        adjuster.adjustEdges(x, y, imageRect, snapRadius);
    }

    /** Fixed ratio: the grabbed edges follow the touch while the ratio is kept. */
    public void updateCropWindow(float x, float y, float targetAspectRatio, Rect imageRect, float snapRadius) {
        adjuster.adjust(x, y, targetAspectRatio, imageRect, snapRadius);
    }
}
