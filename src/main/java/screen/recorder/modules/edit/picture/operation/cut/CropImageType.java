/*
 * Defines a 90-degree rotation value and the two flip directions.
 */
package screen.recorder.modules.edit.picture.operation.cut;

public class CropImageType {
    public static int ROTATION_ANGLE = 90;
    public enum REVERSE_TYPE {
        UP_DOWN, LEFT_RIGHT
    }

}
