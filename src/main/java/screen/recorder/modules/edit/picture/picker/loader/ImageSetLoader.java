/*
 * Loads picture folders asynchronously and hands them to a callback.
 */
package screen.recorder.modules.edit.picture.picker.loader;

public interface ImageSetLoader {
    void loadImageSets(ImageSetCallback callback);
}
