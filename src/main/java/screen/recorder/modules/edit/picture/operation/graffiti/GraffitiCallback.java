/*
 * Receives GraffitiView events: readiness, a save with result and source bitmaps, shape selection
 * and pen changes.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

import android.graphics.Bitmap;

public interface GraffitiCallback {
    void onReady();

    void onSaveRequested(Bitmap result, Bitmap srcOriginal);

    void onShapeChanged(GraffitiSelectableItem item, boolean selected);

    void onPenChanged(GraffitiView.Pen pen, float paintSize, float textSize);
}
