package screen.recorder.modules.edit.picture.operation.cut;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

/**
 * Computes the rectangle an image occupies when it is fitted (keeping its aspect
 * ratio) and centered inside a view. Images smaller than the view are not scaled up.
 */
public class ImageFitCalculator {

    /**
     * Computes the fit rectangle for an image of {@code imageWidth} x
     * {@code imageHeight} drawn in a view of {@code viewWidth} x {@code viewHeight}.
     */
    public static Rect fitRect(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
        return computeFitRect(imageWidth, imageHeight, viewWidth, viewHeight);
    }

    /**
     * Convenience overload deriving the image/view size from the given bitmap and
     * view.
     */
    public static Rect fitRect(Bitmap bitmap, View view) {
        return computeFitRect(bitmap.getWidth(), bitmap.getHeight(), view.getWidth(), view.getHeight());
    }

    /**
     * Scales down only. Example: a 2000x1000 image in a 1000x1000 view gives widthRatio 0.5 and
     * heightRatio infinity. Size is then 1000x500 with a vertical margin of 250, so the result is
     * Rect(0, 250, 1000, 750).
     */
    private static Rect computeFitRect(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
        // 上下左右和图片边界的缩放比率
        double widthRatio = (viewWidth < imageWidth) ? ((double) viewWidth / imageWidth) : Double.POSITIVE_INFINITY;
        double heightRatio = (viewHeight < imageHeight) ? ((double) viewHeight / imageHeight) : Double.POSITIVE_INFINITY;

        // 计算实际显示尺寸
        double realWidth, realHeight;
        // The image fits on both axes, so it keeps its natural size and is centered.
        if (widthRatio == Double.POSITIVE_INFINITY && heightRatio == Double.POSITIVE_INFINITY) {
            realWidth = imageWidth;
            realHeight = imageHeight;
        } else if (widthRatio <= heightRatio) {
            realWidth = viewWidth;
            realHeight = imageHeight * realWidth / imageWidth;
        } else {
            realHeight = viewHeight;
            realWidth = imageWidth * realHeight / imageHeight;
        }

        // 计算实际距离上下左右的距离
        int horizontalMargin;
        int verticalMargin;
        // Exact float comparison. It holds because the width-limited branch assigns viewWidth
        // directly.
        if (realWidth == viewWidth) {
            horizontalMargin = 0;
            verticalMargin = (int) Math.round((viewHeight - realHeight) / 2);
        } else if (realHeight == viewHeight) {
            horizontalMargin = (int) Math.round((viewWidth - realWidth) / 2);
            verticalMargin = 0;
        } else {
            horizontalMargin = (int) Math.round((viewWidth - realWidth) / 2);
            verticalMargin = (int) Math.round((viewHeight - realHeight) / 2);
        }

        // ceil can make the rectangle one pixel larger than the computed size.
        return new Rect(horizontalMargin, verticalMargin,
                (int) Math.ceil(realWidth) + horizontalMargin,
                (int) Math.ceil(realHeight) + verticalMargin);
    }

}
