/*
 * Bitmap helpers that round a size up to a multiple and scale a bitmap to a requested width and
 * height.
 */
package com.veltatix.cafconvertor.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtils {

    public static String DEFAULT_CHARSET = "UTF-8";

    public static int alignToMultiple(int n, int multiple) {
        // Correct only when multiple is a power of two; for n 13 and multiple 8 this gives 20 & ~7
        // = 16.
        return (n + multiple - 1) & ~(multiple - 1);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null) {
            return null;
        }

        int oldHeight = bitmap.getHeight();
        int oldWidth = bitmap.getWidth();

        float scaleWidth = (float) newWidth / oldWidth;
        float scaleHeight = (float) newHeight / oldHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // Applies both scale factors through the matrix to the whole source with filtering off;
        // null input returns null.
        return Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, false);
    }
}
