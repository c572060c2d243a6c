// Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage, 1.x package layout): renders on the CPU, no OpenGL.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    private Bitmap image;
    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** A new bitmap: the image with the filter applied; the image itself is left as it is. */
    public Bitmap getBitmapWithFilterApplied() {
        return filter.apply(image);
    }
}
