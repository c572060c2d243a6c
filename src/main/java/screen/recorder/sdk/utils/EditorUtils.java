package screen.recorder.sdk.utils;

import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsVideoResolution;

/** Helpers of the video editor: number parsing, timeline sizes and freeing the engine. */
public class EditorUtils {
    public static double parseDouble(String text, double fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Timeline size for a make ratio: 1 is 16:9 landscape, 2 is 9:16 portrait (720x1280). */
    public static NvsVideoResolution getResolution(int ratio) {
        NvsVideoResolution resolution = new NvsVideoResolution();
        resolution.imageWidth = ratio == 1 ? 1280 : 720;
        resolution.imageHeight = ratio == 1 ? 720 : 1280;
        resolution.imagePAR = new NvsRational(1, 1);
        return resolution;
    }

    /** Frees the shared video-engine context. */
    public static void release() {
        NvsStreamingContext.close();
    }
}
