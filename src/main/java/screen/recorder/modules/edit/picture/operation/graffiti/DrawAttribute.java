/*
 * Holds a shared static Paint plus two enums that name the corners of a box and the drawing tool
 * modes.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

import android.graphics.Paint;

public class DrawAttribute {

    public static Paint paint = new Paint();

    public enum Corner {
        LEFTTOP, RIGHTTOP, LEFTBOTTOM, RIGHTBOTTOM, ERROR
    }

    public enum DrawStatus {
        PEN_NORMAL, PEN_WATER, PEN_CRAYON, PEN_COLOR_BIG, PEN_ERASER, PEN_STAMP
    }
}
