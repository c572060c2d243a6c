package screen.recorder.modules.edit.picture.operation.revolve;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Turns and flips bitmaps. Each call returns a new bitmap and recycles its input; a null input
 * gives null.
 */
public class BitmapRevolver {

    /** Turns clockwise by degrees. */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return transform(bitmap, matrix);
    }

    /** Scales by sx, sy; -1 on an axis mirrors along it. */
    public static Bitmap scale(Bitmap bitmap, int sx, int sy) {
        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);
        return transform(bitmap, matrix);
    }

    private static Bitmap transform(Bitmap bitmap, Matrix matrix) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }
}
