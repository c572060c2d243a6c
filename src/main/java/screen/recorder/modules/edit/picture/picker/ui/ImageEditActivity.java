/*
 * Keeps two paths: originalPath, the picture chosen from the picker, and currentPath, the newest
 * picture shown. Each tool button starts its editor with currentPath. A result's temp path becomes
 * the new currentPath and is recorded in tempPaths, so edits chain from one editor to the next.
 * Save compares the two paths, copies currentPath into the screenshot folder on a background
 * thread, inserts its row and posts RefreshMainPicturePage; onDestroy deletes every recorded temp
 * file.
 */
package screen.recorder.modules.edit.picture.picker.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import screen.recorder.R;
import screen.recorder.dao.StorageUtils;
import screen.recorder.dao.database.DaoUtil;
import screen.recorder.dao.entity.Picture;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.edit.picture.operation.BitmapUtils;
import screen.recorder.modules.edit.picture.operation.addtext.AddStickerActivity;
import screen.recorder.modules.edit.picture.operation.addtext.AddTextActivity;
import screen.recorder.modules.edit.picture.operation.cut.CropActivity;
import screen.recorder.modules.edit.picture.operation.filter.FilterActivity;
import screen.recorder.modules.edit.picture.operation.graffiti.GraffitiActivity;
import screen.recorder.modules.edit.picture.operation.graffiti.MosaicActivity;
import screen.recorder.modules.edit.picture.operation.photoframe.PhotoFrameActivity;
import screen.recorder.modules.edit.picture.operation.revolve.RevolveActivity;
import screen.recorder.modules.edit.picture.picker.PickerManager;
import screen.recorder.modules.edit.picture.picker.PictureUtils;
import screen.recorder.modules.edit.picture.picker.bean.ImageItem;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.modules.event.RefreshPicturePickerTitle;
import screen.recorder.utils.PermissionHelper;

/**
 * The picture edit hub. It shows the picture put at index 0 of {@link PickerManager} (or the
 * picker grid when there is none), starts each editor for a result with "picture_path", and takes
 * the "temp_picture_path" each returns (written by ImageSaver) as the picture to show and edit
 * next. Save keeps the edited picture in the screenshot folder, adds its Picture row and refreshes
 * the picture list.
 */
public class ImageEditActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_STORAGE = 1;
    /**
     * TOOL_IDS and TOOLS are parallel: entry i's button starts entry i's activity with request
     * code i + 1, so both arrays must keep the same length and order.
     */
    private static final int[] TOOL_IDS = {R.id.tool_crop, R.id.tool_rotate, R.id.tool_filter,
            R.id.tool_doodle, R.id.tool_mosaic, R.id.tool_text, R.id.tool_sticker, R.id.tool_frame};
    private static final Class<?>[] TOOLS = {CropActivity.class, RevolveActivity.class,
            FilterActivity.class, GraffitiActivity.class, MosaicActivity.class,
            AddTextActivity.class, AddStickerActivity.class, PhotoFrameActivity.class};

    private ImageView previewView;
    private TextView titleView;
    private View pickerContainer;
    /**
     * Set only for a picture the user picked; save treats a currentPath equal to it as nothing
     * edited.
     */
    private String originalPath;
    private String currentPath;
    /**
     * Every editor result path, in the order it arrived; all of them are deleted in onDestroy,
     * including the one on screen.
     */
    private final List<String> tempPaths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_edit_activity_layout);
        previewView = (ImageView) findViewById(R.id.iv_preview);
        titleView = (TextView) findViewById(R.id.tv_title);
        pickerContainer = findViewById(R.id.picker_container);
        for (int id : TOOL_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.btn_pick).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        // Registered so onPickerTitle receives title events; unregistered in onDestroy.
        EventBus.getDefault().register(this);

        // Whatever sits at index 0 of the shared selection when the activity starts is edited
        // directly, skipping the grid.
        List<ImageItem> selected = PickerManager.getInstance().getSelectedImages();
        if (selected.isEmpty()) {
            showPicker();
        } else {
            showPicture(selected.get(0).path, true);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        deleteTempFiles();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_pick) {
            showPicker();
        } else if (id == R.id.btn_save) {
            save();
        } else if (currentPath != null) {
            for (int i = 0; i < TOOL_IDS.length; i++) {
                if (TOOL_IDS[i] == id) {
                    Intent intent = new Intent(this, TOOLS[i]);
                    intent.putExtra("picture_path", currentPath);
                    // Example: tool_filter is index 2, so FilterActivity starts with request code
                    // 3, which onActivityResult accepts as lying within 1 to 8.
                    startActivityForResult(intent, i + 1);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor, a missing intent or an unknown request code leaves the current
        // picture unchanged.
        if (resultCode != RESULT_OK || data == null || requestCode < 1 || requestCode > TOOLS.length) {
            return;
        }
        String path = data.getStringExtra("temp_picture_path");
        if (path != null) {
            tempPaths.add(path);
            // The result is not marked original, so originalPath stays as it was and save later
            // sees a change.
            showPicture(path, false);
        }
    }

    /**
     * Shows the picture and makes it the one the editors get. original = a newly chosen picture
     * rather than an editor's result.
     */
    private void showPicture(final String path, boolean original) {
        if (original) {
            originalPath = path;
        }
        currentPath = path;
        pickerContainer.setVisibility(View.GONE);
        // Decoding is posted to the preview's queue so it runs after layout, when getWidth and
        // getHeight give the size used to sample the bitmap down.
        previewView.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapUtils.decodeSampledBitmap(path, previewView.getWidth(), previewView.getHeight());
                if (bitmap == null) {
                    Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The EXIF turn is applied to the decoded bitmap; rotateBitmap recycles the
                // decoded one when it makes a turned copy.
                previewView.setImageBitmap(PictureUtils.rotateBitmap(bitmap, PictureUtils.readRotation(path)));
            }
        });
    }

    /**
     * Shows the picture grid once reading storage is allowed; a tap picks the picture to edit.
     */
    private void showPicker() {
        // Without the permission it only asks and returns; onRequestPermissionsResult calls
        // showPicker again once the permission is granted.
        if (!PermissionHelper.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionHelper.requestPermissions(this, REQUEST_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        }
        pickerContainer.setVisibility(View.VISIBLE);
        ImageGridFragment fragment = new ImageGridFragment();
        fragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageItem item = (ImageItem) parent.getAdapter().getItem(position);
                if (item == null) {
                    return;
                }
                PickerManager manager = PickerManager.getInstance();
                // The selection is replaced, so index 0 always holds the tapped picture and only
                // that one.
                manager.clearSelection();
                manager.addSelectedItem(0, item);
                showPicture(item.path, true);
            }
        });
        // replace swaps out any earlier grid in the container instead of stacking a new one on
        // each pick.
        getSupportFragmentManager().beginTransaction().replace(R.id.picker_container, fragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked again rather than read from grantResults; if it is still
        // missing, showPicker is not called.
        if (requestCode == REQUEST_STORAGE && PermissionHelper.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showPicker();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPickerTitle(RefreshPicturePickerTitle event) {
        titleView.setText(event.getTitle());
    }

    /**
     * Nothing edited: just closes. Otherwise the edited picture is kept as a new picture; the
     * original stays.
     */
    private void save() {
        // With no picture, or a picture that never went through an editor, the activity finishes
        // without writing anything.
        if (currentPath == null || currentPath.equals(originalPath)) {
            finish();
            return;
        }
        // currentPath is captured now so the background copy uses the picture shown when save was
        // tapped.
        final String path = currentPath;
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                String dir = StorageUtils.getScreenshotDirectory(getApplicationContext());
                if (dir == null) {
                    return null;
                }
                long now = System.currentTimeMillis();
                // The name comes from the save time, to the second, and the bytes are copied
                // unchanged.
                File file = new File(dir, "Edit_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(now)) + ".png");
                try {
                    copy(new File(path), file);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                Picture picture = new Picture();
                picture.path = file.getAbsolutePath();
                picture.displayName = file.getName();
                // Read after the copy, so the size is that of the written file.
                picture.size = file.length();
                picture.mimeType = "image/png";
                picture.dateAdded = picture.dateModified = now;
                // The row is inserted on the background thread, and only after the copy has
                // succeeded.
                DaoUtil.insert(getApplicationContext(), picture);
                return file;
            }

            @Override
            protected void onPostExecute(File file) {
                // null means there was no screenshot folder or the copy failed; the activity then
                // stays open.
                if (file == null) {
                    Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Posted only after the row is inserted.
                EventBus.getDefault().post(new RefreshMainPicturePage());
                Toast.makeText(getApplicationContext(), R.string.pe_saved, Toast.LENGTH_SHORT).show();
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Reads until read returns -1 at end of file; each pass writes only the count of bytes
            // just read.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closing happens in finally, so it also runs when a read or write throws.
            in.close();
            out.close();
        }
    }

    private void deleteTempFiles() {
        for (String path : tempPaths) {
            // The result of delete is ignored; the list is then cleared, so a second call deletes
            // nothing.
            new File(path).delete();
        }
        tempPaths.clear();
    }
}
