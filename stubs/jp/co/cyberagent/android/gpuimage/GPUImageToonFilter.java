// Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage, 1.x package layout): renders on the CPU, no OpenGL.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Cartoon look: colours quantized to 10 levels, strong edges (Sobel > 0.2) drawn black. */
public class GPUImageToonFilter extends GPUImageFilter {
    @Override
    Bitmap apply(Bitmap source) {
        return mapPixels(source, new PixelOp() {
            @Override
            public int map(int[] p, int w, int h, int x, int y) {
                int c = p[y * w + x];
                float gx = lum(p, w, h, x + 1, y) - lum(p, w, h, x - 1, y);
                float gy = lum(p, w, h, x, y + 1) - lum(p, w, h, x, y - 1);
                if (Math.sqrt(gx * gx + gy * gy) > 0.2f) {
                    return Color.argb(Color.alpha(c), 0, 0, 0);
                }
                return Color.argb(Color.alpha(c), quantize(Color.red(c)), quantize(Color.green(c)), quantize(Color.blue(c)));
            }
        });
    }

    private static int quantize(int v) {
        return Math.round(Math.round(v / 255f * 10f) / 10f * 255);
    }

    static float lum(int[] p, int w, int h, int x, int y) {
        int c = p[Math.min(h - 1, Math.max(0, y)) * w + Math.min(w - 1, Math.max(0, x))];
        return (0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c)) / 255f;
    }
}
