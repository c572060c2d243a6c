// Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage, 1.x package layout): renders on the CPU, no OpenGL.
package jp.co.cyberagent.android.gpuimage;

/** Colour matrix; the default (identity, intensity 1) leaves colours as they are. */
public class GPUImageColorMatrixFilter extends GPUImageFilter {
}
