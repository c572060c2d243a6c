package screen.recorder.modules.edit.picture.operation.cut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows a picture fitted and centred (never enlarged) with a crop window over it, and cuts the
 * bitmap to that window.
 */
public class CropImageView extends FrameLayout {
    private final ImageView imageView;
    private final CropOverlayView overlayView;
    private Bitmap bitmap;
    private Rect bitmapRect;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        overlayView = new CropOverlayView(context);
        addView(overlayView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        updateBitmapRect();
    }

    /** 0 = never, 1 = while touching, 2 = always. */
    public void setGuidelines(int guidelines) {
        overlayView.setGuidelines(guidelines);
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        overlayView.setFixedAspectRatio(fixAspectRatio);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updateBitmapRect();
        }
    }

    private void updateBitmapRect() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        bitmapRect = ImageFitCalculator.fitRect(bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
        overlayView.setBitmapRect(bitmapRect);
    }

    /**
     * A picture is shown and the window is at least the minimum crop size.
     */
    public boolean isCropAreaValid() {
        return bitmap != null && !bitmap.isRecycled() && bitmapRect != null
                && Edge.getWidth() >= Edge.MIN_CROP_LENGTH_PX && Edge.getHeight() >= Edge.MIN_CROP_LENGTH_PX;
    }

    /**
     * The part of the bitmap under the crop window, mapped from view to bitmap pixels. Touches no
     * view, so it can run off the main thread.
     */
    public Bitmap getCroppedImage() {
        float scaleX = bitmap.getWidth() / (float) bitmapRect.width();
        float scaleY = bitmap.getHeight() / (float) bitmapRect.height();
        int x = Math.max(0, Math.round((Edge.LEFT.getCoordinate() - bitmapRect.left) * scaleX));
        int y = Math.max(0, Math.round((Edge.TOP.getCoordinate() - bitmapRect.top) * scaleY));
        int width = Math.min(bitmap.getWidth() - x, Math.round(Edge.getWidth() * scaleX));
        int height = Math.min(bitmap.getHeight() - y, Math.round(Edge.getHeight() * scaleY));
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }
}
