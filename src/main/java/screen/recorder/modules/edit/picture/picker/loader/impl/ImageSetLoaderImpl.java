/*
 * Runs one MediaStore query on the AsyncTask thread pool and groups the rows into an all-pictures
 * set plus one set per parent folder, then hands the list over in onPostExecute.
 */
package screen.recorder.modules.edit.picture.picker.loader.impl;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import screen.recorder.R;
import screen.recorder.modules.edit.picture.picker.bean.ImageItem;
import screen.recorder.modules.edit.picture.picker.bean.ImageSet;
import screen.recorder.modules.edit.picture.picker.loader.ImageSetCallback;
import screen.recorder.modules.edit.picture.picker.loader.ImageSetLoader;

/**
 * Reads the pictures from MediaStore, newest first, off the main thread. Set 0 holds every
 * picture; one set per folder follows. The callback runs on the main thread.
 */
public class ImageSetLoaderImpl implements ImageSetLoader {
    /**
     * Columns are read by position below, so this order must match getString(0), getString(1) and
     * getLong(2).
     */
    private static final String[] PROJECTION = {MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED};

    private final Activity activity;

    public ImageSetLoaderImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void loadImageSets(final ImageSetCallback callback) {
        new AsyncTask<Void, Void, List<ImageSet>>() {
            @Override
            protected List<ImageSet> doInBackground(Void... params) {
                return query();
            }

            @Override
            protected void onPostExecute(List<ImageSet> imageSets) {
                callback.onImageSetsLoaded(imageSets);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private List<ImageSet> query() {
        List<ImageSet> sets = new ArrayList<>();
        ImageSet all = new ImageSet();
        all.name = activity.getString(R.string.all_images);
        // Insertion order is kept, and rows come newest first, so folders are ordered by their
        // newest picture, and each folder's cover, the first item added to it, is its newest.
        Map<String, ImageSet> folders = new LinkedHashMap<>();
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a file path are skipped, so they appear in no set.
                if (path == null) {
                    continue;
                }
                ImageItem item = new ImageItem(path, cursor.getString(1), cursor.getLong(2));
                all.imageItems.add(item);
                File dir = new File(path).getParentFile();
                // A path with no parent folder goes into a set keyed and named by the empty
                // string.
                String dirPath = dir == null ? "" : dir.getAbsolutePath();
                ImageSet set = folders.get(dirPath);
                if (set == null) {
                    set = new ImageSet();
                    set.name = dir == null ? dirPath : dir.getName();
                    set.cover = item;
                    folders.put(dirPath, set);
                }
                set.imageItems.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // With no pictures the result is an empty list, not a lone empty all-pictures set.
        if (!all.imageItems.isEmpty()) {
            all.cover = all.imageItems.get(0);
            sets.add(all);
            sets.addAll(folders.values());
        }
        return sets;
    }
}
