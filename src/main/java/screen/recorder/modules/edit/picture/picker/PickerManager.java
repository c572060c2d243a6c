package screen.recorder.modules.edit.picture.picker;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.modules.edit.picture.picker.bean.ImageItem;

/**
 * Shared picker state: the selected pictures (the edit screens read item 0), the folder shown and
 * the camera capture's output path.
 */
public class PickerManager {
    private static PickerManager instance;

    private final List<ImageItem> selectedImages = new ArrayList<>();
    private int currentImageSetPosition;
    /** The grid's camera cell is off: nothing turns it on. */
    private boolean showCamera;
    private String takeImagePath;

    public static synchronized PickerManager getInstance() {
        if (instance == null) {
            instance = new PickerManager();
        }
        return instance;
    }

    public List<ImageItem> getSelectedImages() {
        return selectedImages;
    }

    public void clearSelection() {
        selectedImages.clear();
    }

    public void addSelectedItem(int position, ImageItem item) {
        selectedImages.add(position, item);
    }

    public void setCurrentImageSetPosition(int position) {
        currentImageSetPosition = position;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public String getTakeImagePath() {
        return takeImagePath;
    }

    /**
     * Creates the output file in the app's pictures folder, remembers its path and starts the
     * camera for a result with the given request code.
     */
    public void takePicture(Fragment fragment, int requestCode) throws IOException {
        File dir = fragment.getActivity().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = fragment.getActivity().getFilesDir();
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = File.createTempFile("IMG_", ".jpg", dir);
        takeImagePath = file.getAbsolutePath();
        Uri uri = Build.VERSION.SDK_INT >= 24
                ? FileProvider.getUriForFile(fragment.getActivity(), "screen.recorder.fileProvider", file)
                : Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, requestCode);
    }
}
