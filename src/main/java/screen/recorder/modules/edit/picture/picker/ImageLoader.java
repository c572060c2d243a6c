/*
 * Contract for showing an image file in an ImageView at a size derived from a given width.
 */
package screen.recorder.modules.edit.picture.picker;

import android.widget.ImageView;

/**
 * 用于加载相册图片的接口
 */
public interface ImageLoader {

    void loadImage(ImageView imageView, String path, int width);
}
