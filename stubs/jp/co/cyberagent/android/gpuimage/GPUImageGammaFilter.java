// Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage, 1.x package layout): renders on the CPU, no OpenGL.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Raises each channel (0..1) to the power gamma. */
public class GPUImageGammaFilter extends GPUImageFilter {
    private final float gamma;

    public GPUImageGammaFilter(float gamma) {
        this.gamma = gamma;
    }

    @Override
    Bitmap apply(Bitmap source) {
        final int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            lut[i] = Math.round((float) Math.pow(i / 255f, gamma) * 255);
        }
        return mapPixels(source, new PixelOp() {
            @Override
            public int map(int[] p, int w, int h, int x, int y) {
                int c = p[y * w + x];
                return Color.argb(Color.alpha(c), lut[Color.red(c)], lut[Color.green(c)], lut[Color.blue(c)]);
            }
        });
    }
}
