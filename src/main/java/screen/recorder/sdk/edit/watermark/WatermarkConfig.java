package screen.recorder.sdk.edit.watermark;

import android.graphics.Point;

/** A watermark and where it goes: size and margins in timeline pixels, scene size and offsets for dynamic ones. */
public class WatermarkConfig {
    /** Watermark picture: type 0 is a static picture, any other type a dynamic (storyboard) one. */
    public static class Watermark {
        private final int type;
        private final String path;
        private final String name;

        public Watermark(int type, String path, String name) {
            this.type = type;
            this.path = path;
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public String getPath() {
            return path;
        }

        public String getName() {
            return name;
        }
    }

    private final Watermark watermark;
    private final int width;
    private final int height;
    private final int marginX;
    private final int marginY;
    private final Point sceneSize;

    public WatermarkConfig(Watermark watermark, int width, int height, int marginX, int marginY, Point sceneSize) {
        this.watermark = watermark;
        this.width = width;
        this.height = height;
        this.marginX = marginX;
        this.marginY = marginY;
        this.sceneSize = sceneSize;
    }

    public Watermark getWatermark() {
        return watermark;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMarginX() {
        return marginX;
    }

    public int getMarginY() {
        return marginY;
    }

    public Point getSceneSize() {
        return sceneSize;
    }

    /** Offset of the mark's centre from the scene centre that puts it in the top-right corner at the margins. */
    public float getTransX() {
        return sceneSize.x / 2f - marginX - width / 2f;
    }

    public float getTransY() {
        return sceneSize.y / 2f - marginY - height / 2f;
    }
}
