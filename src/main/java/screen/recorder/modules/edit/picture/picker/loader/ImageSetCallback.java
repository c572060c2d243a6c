package screen.recorder.modules.edit.picture.picker.loader;

import java.util.List;

import screen.recorder.modules.edit.picture.picker.bean.ImageSet;

/**
 * Receives the loaded folders on the main thread.
 */
public interface ImageSetCallback {
    void onImageSetsLoaded(List<ImageSet> imageSets);
}
