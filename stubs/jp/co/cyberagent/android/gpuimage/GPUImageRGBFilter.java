// Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage, 1.x package layout): renders on the CPU, no OpenGL.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

/** Multiplies red, green and blue by the given factors (default 1, 1, 1). */
public class GPUImageRGBFilter extends GPUImageFilter {
    private final float red, green, blue;

    public GPUImageRGBFilter() {
        this(1f, 1f, 1f);
    }

    public GPUImageRGBFilter(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    ColorMatrix colorMatrix() {
        ColorMatrix m = new ColorMatrix();
        m.setScale(red, green, blue, 1f);
        return m;
    }
}
