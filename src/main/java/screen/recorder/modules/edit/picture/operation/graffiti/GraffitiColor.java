/*
 * Describes how a stroke is colored: either a solid ARGB int or a bitmap pattern with per-axis
 * tile modes. A COLOR or BITMAP type tag records which constructor or setter ran last, and
 * applyToPaint pushes the matching choice into a Paint. copy duplicates the settings but keeps the
 * same bitmap.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class GraffitiColor {
    private Type type;
    private int color;
    private Bitmap bitmap;
    /**
     * Both tile modes default to MIRROR, and only setBitmapWithTileModes changes them.
     */
    private Shader.TileMode tileModeX = Shader.TileMode.MIRROR;
    private Shader.TileMode tileModeY = Shader.TileMode.MIRROR;

    public GraffitiColor(int color) {
        this.type = Type.COLOR;
        this.color = color;
    }

    public GraffitiColor(Bitmap bitmap) {
        this.type = Type.BITMAP;
        this.bitmap = bitmap;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.type = Type.COLOR;
        this.color = color;
    }

    public void setBitmap(Bitmap bitmap) {
        this.type = Type.BITMAP;
        this.bitmap = bitmap;
    }

    public void setBitmapWithTileModes(Bitmap bitmap, Shader.TileMode tileModeX, Shader.TileMode tileModeY) {
        this.type = Type.BITMAP;
        this.bitmap = bitmap;
        this.tileModeX = tileModeX;
        this.tileModeY = tileModeY;
    }

    /**
     * For COLOR, this only sets the paint color. For BITMAP, it builds a new BitmapShader on each
     * call, using the given matrix as the shader's local matrix, so the pattern moves with that
     * transform.
     */
    public void applyToPaint(Paint paint, Matrix matrix) {
        if (this.type == Type.COLOR) {
            paint.setColor(this.color);
        } else if (this.type == Type.BITMAP) {
            BitmapShader shader = new BitmapShader(bitmap, this.tileModeX, this.tileModeY);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
        }
    }

    public Type getType() {
        return type;
    }

    /**
     * Returns a new holder with the same type, color or bitmap reference and tile modes; the
     * Bitmap object itself is shared, not duplicated.
     */
    public GraffitiColor copy() {
        GraffitiColor copy;
        if (type == Type.COLOR) {
            copy = new GraffitiColor(color);
        } else {
            copy = new GraffitiColor(bitmap);
        }
        copy.tileModeX = tileModeX;
        copy.tileModeY = tileModeY;
        return copy;
    }

    public enum Type {
        COLOR, BITMAP
    }
}
