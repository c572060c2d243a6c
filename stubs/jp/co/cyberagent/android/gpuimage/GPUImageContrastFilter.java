// Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage, 1.x package layout): renders on the CPU, no OpenGL.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

/** Contrast 0..4 around mid grey, 1 = unchanged. */
public class GPUImageContrastFilter extends GPUImageFilter {
    private final float contrast;

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    ColorMatrix colorMatrix() {
        float c = contrast, t = (1 - c) * 127.5f;
        return new ColorMatrix(new float[]{c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0});
    }
}
