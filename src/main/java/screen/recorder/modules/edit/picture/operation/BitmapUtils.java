/*
 * Decodes image files at a reduced size, scales bitmaps down to fit a target area, draws a view
 * into a new bitmap and makes a blocky pixelated copy of a bitmap. decodeBitmapForView chains
 * decodeSampledBitmap, which runs computeSampleSize between a bounds-only decode and a pixel
 * decode, into scaleBitmap. scaleBitmapToFit applies the same fit rule to a bitmap already in
 * memory. scaleBitmap recycles its input whenever it produces a different bitmap, so callers of
 * either scaling path must keep only the returned bitmap.
 */
package screen.recorder.modules.edit.picture.operation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class BitmapUtils {
    /**
     * Picks a power-of-two sample size, doubling it while half the source size divided by it still
     * meets the request on both axes. For example, 4000x3000 with a request of 1000x750 has halves
     * 2000x1500: 1 becomes 2, then 4 (1000>=1000 and 750>=750), and 8 fails, so the result is 4
     * and the decode is 1000x750. A zero in either requested dimension means no subsampling.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        if (reqWidth == 0 || reqHeight == 0) {
            return 1;
        }
        // 取出图片原始的高宽
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // 图片实际的宽高比view的大才进行缩小
        if (height > reqHeight || width > reqWidth) {
            // 保证缩小后的宽高要比view大
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Both axes must stay at or above the request, so the decoded image is never smaller
            // than the target on either axis.
            while (((halfHeight / inSampleSize) >= reqHeight) &&
                    (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Splits the image into 10-pixel cells and fills each cell with the colour of its top-left
     * source pixel, drawing into a new ARGB_8888 bitmap and leaving the source untouched. A
     * 25-pixel width gives ceil(2.5)=3 columns starting at 0, 10 and 20, and the last one is
     * clipped to end at 25.
     */
    public static Bitmap pixelate(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap newBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBmp);
        float step = 10;
        int xCount = (int) Math.ceil(width / step);
        int yCount = (int) Math.ceil(height / step);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        for (int i = 0; i < xCount; i++) {
            for (int j = 0; j < yCount; j++) {
                int startX = (int) (i * step);
                int startY = (int) (j * step);
                int endX = (int) (startX + step);
                if (endX > width) {
                    endX = width;
                }
                int endY = (int) (startY + step);
                if (endY > height) {
                    endY = height;
                }
                // startX is i*10 with i below ceil(width/10), so it is always less than width and
                // getPixel stays in bounds; the same holds for startY.
                int pixel = bitmap.getPixel(startX, startY);
                Rect rect = new Rect(startX, startY, endX, endY);
                paint.setColor(pixel);
                canvas.drawRect(rect, paint);
            }
        }
        canvas.save();
        return newBmp;
    }

    //设置图片大小(创建一个合适的缩略图)
    public static  Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if(bitmap == null){
            return null;
        }
        // 获得图片的宽，高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        // 缩放图片
        matrix.postScale(scaleWidth, scaleHeight);
        // The source is recycled after this call, unless createBitmap handed back the same object
        // (an immutable bitmap already at the new size), which is then returned as it is.
        Bitmap newBitMap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        if (newBitMap != bitmap) {
            bitmap.recycle();
        }
        if(newBitMap.isRecycled()){
            return null;
        }
        return newBitMap;
    }

    /**
     * Renders the view at its current laid-out size; Bitmap.createBitmap throws if that width or
     * height is zero, so the view must already be measured.
     */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Makes two passes over the file. The first only fills outWidth/outHeight, and the second
     * decodes pixels at the computed sample size in RGB_565, which uses two bytes per pixel and
     * has no alpha. BitmapFactory returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        // set inJustDecodeBounds to true to get the image width/height dimension
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inMutable = true;
        BitmapFactory.decodeFile(path, options);
        // set inSampleSize to scale down the image
        options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
        // decode bitmap with the inSampleSize set
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes at full resolution (0,0 gives sample size 1) and then only shrinks, never enlarges.
     * For example, a 2000x1000 image and a 1000x800 view give ratios 2 and 1.25, so the width wins
     * and the target is 1000x500.
     */
    public static Bitmap decodeBitmapForView(String path, View sampleView) {
        Bitmap temp = decodeSampledBitmap(path, 0, 0);
        if (temp == null) {
            return null;
        }
        int oldWidth = temp.getWidth();
        int oldHeight = temp.getHeight();
        int targetWidth;
        int targetHeight;
        // widthRatio >= 1的话，说明缩小图片后的宽高会比view的大
        float widthRatio = 1f * oldWidth / sampleView.getWidth();
        float heightRatio = 1f * oldHeight / sampleView.getHeight();
        // 要保证图片缩小后的宽高比view还大(缩小的太小了，会看不清)
        if (widthRatio > heightRatio) {
            targetWidth = sampleView.getWidth();
            targetHeight = (int) (oldHeight * (1 / widthRatio));
        } else {
            targetHeight = sampleView.getHeight();
            targetWidth = (int) (oldWidth * (1 / heightRatio));
        }
        // 不需要缩小图片
        if (widthRatio < 1 && heightRatio < 1) {
            return temp;
        }
        // scaleBitmap recycles temp here, so only the returned bitmap is usable.
        return scaleBitmap(temp, targetWidth, targetHeight);
    }

    /**
     * Applies decodeBitmapForView's fit rule to an existing bitmap. If both ratios are below 1,
     * the same object comes back; otherwise the input is recycled and a scaled copy is returned.
     */
    public static Bitmap scaleBitmapToFit(Bitmap bitmap, int canvasWidth, int canvasHeight) {
        int oldWidth = bitmap.getWidth();
        int oldHeight = bitmap.getHeight();
        int targetWidth;
        int targetHeight;
        float widthRatio = 1f * oldWidth / canvasWidth;
        float heightRatio = 1f * oldHeight / canvasHeight;
        // 要保证图片缩小后的宽高比view还大(缩小的太小了，会看不清)
        if (widthRatio > heightRatio) {
            targetWidth = canvasWidth;
            targetHeight = (int) (oldHeight * (1 / widthRatio));
        } else {
            targetHeight = canvasHeight;
            targetWidth = (int) (oldWidth * (1 / heightRatio));
        }
        // 不需要缩小图片
        if (widthRatio < 1 && heightRatio < 1) {
            return bitmap;
        }
        return BitmapUtils.scaleBitmap(bitmap, targetWidth, targetHeight);
    }
}
