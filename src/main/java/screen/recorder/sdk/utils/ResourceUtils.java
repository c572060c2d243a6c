package screen.recorder.sdk.utils;

import android.os.Environment;

import java.io.File;

public class ResourceUtils {
    /** Directory holding the dynamic watermark's storyboard resources (default_dynamic_picture.png). */
    public static String getDynamicWatermarkDir() {
        return new File(Environment.getExternalStorageDirectory(), "ScreenRecord/.watermark").getAbsolutePath();
    }
}
