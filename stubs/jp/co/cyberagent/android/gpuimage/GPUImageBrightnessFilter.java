// Stand-in for the GPUImage library (jp.co.cyberagent.android.gpuimage, 1.x package layout): renders on the CPU, no OpenGL.
package jp.co.cyberagent.android.gpuimage;

/** Brightness; the default (0) leaves colours as they are. */
public class GPUImageBrightnessFilter extends GPUImageFilter {
}
