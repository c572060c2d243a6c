// Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage, 1.x package layout): renders on the CPU, no OpenGL.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Relief: grey from the luminance difference along the diagonal, scaled by intensity (default 1). */
public class GPUImageEmbossFilter extends GPUImageFilter {
    @Override
    Bitmap apply(Bitmap source) {
        return mapPixels(source, new PixelOp() {
            @Override
            public int map(int[] p, int w, int h, int x, int y) {
                float d = GPUImageToonFilter.lum(p, w, h, x + 1, y + 1) - GPUImageToonFilter.lum(p, w, h, x - 1, y - 1);
                int v = Math.max(0, Math.min(255, Math.round((0.5f + d) * 255)));
                return Color.argb(Color.alpha(p[y * w + x]), v, v, v);
            }
        });
    }
}
