/*
 * For a rectangle with ratio width / height = (right - left) / (bottom - top), solves for any one
 * side given the other three and a target ratio. Edge uses it to keep a fixed-ratio crop window in
 * shape.
 */
package screen.recorder.modules.edit.picture.operation.cut;

/**
 * Aspect-ratio arithmetic for the crop rectangle (ratio = width / height).
 */
public class AspectRatioUtil {

    public static float calculateAspectRatio(float left, float top, float right, float bottom) {
        return (right - left) / (bottom - top);
    }

    public static float calculateLeft(float top, float right, float bottom, float targetAspectRatio) {
        // Example: top 0, bottom 100, right 300 and ratio 1.5 give left = 300 - 150 = 150.
        return right - targetAspectRatio * (bottom - top);
    }

    public static float calculateTop(float left, float right, float bottom, float targetAspectRatio) {
        return bottom - (right - left) / targetAspectRatio;
    }

    public static float calculateRight(float left, float top, float bottom, float targetAspectRatio) {
        return left + targetAspectRatio * (bottom - top);
    }

    public static float calculateBottom(float left, float top, float right, float targetAspectRatio) {
        return top + (right - left) / targetAspectRatio;
    }
}
