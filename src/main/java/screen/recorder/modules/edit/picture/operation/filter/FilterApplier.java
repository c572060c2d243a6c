/*
 * Renders a bitmap through a single GPUImage filter and returns the new bitmap, choosing the
 * filter from an integer mode. The mode numbers are the ones FilterActivity passes for its
 * buttons. Any failure gives null instead of an exception, and callers must check for that.
 */
package screen.recorder.modules.edit.picture.operation.filter;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;

public class FilterApplier {

    /**
     * Returns a new filtered bitmap, or null if the input is null or GPUImage throws. The input
     * bitmap is left untouched.
     */
    public static Bitmap applyFilter(Context context, Bitmap bitmap, int gpuimageMode) {
        if (bitmap == null) {
            return null;
        } else {
            try {
                GPUImage gpuImage = new GPUImage(context);
                //给它设置图片
                gpuImage.setImage(bitmap);
                //设置滤镜
                gpuImage.setFilter(createFilter(gpuimageMode));
                //得到新的bitmap
                return gpuImage.getBitmapWithFilterApplied();
            } catch (Exception e) {
                e.printStackTrace();

                // Returning null is how FilterActivity detects the failure and shows its error
                // toast.
                return null;
            }
        }
    }

    /**
     * Modes 1 to 8 each map to one filter. Mode 2 uses fixed RGB factors, while modes 3 and 6 use
     * the library's default parameters.
     */
    public static GPUImageFilter createFilter(int gpuimageMode) {
        switch (gpuimageMode) {
            case 1:
                return new GPUImageBrightnessFilter();
            case 2:
                return new GPUImageRGBFilter(0.99607843F, 0.94509804F, 0.9647059F);
            case 3:
                return new GPUImageRGBFilter();
            case 4:
                return new GPUImageContrastFilter(1.3F);
            case 5:
                return new GPUImageGammaFilter(1.5F);
            case 6:
                return new GPUImageColorMatrixFilter();
            case 7:
                return new GPUImageToonFilter();
            case 8:
                return new GPUImageEmbossFilter();
            default:
                // Any other mode, such as 0 or 9, falls back to grayscale.
                return new GPUImageGrayscaleFilter();
        }
    }

}
