/*
 * Shows a picture, lets the user preview filters on it, and on confirm saves the filtered copy to
 * a temporary file and returns that file's path as the result. The picture is decoded once the
 * preview has been laid out, so it can be sized to the view. Each filter button renders
 * originalBitmap through FilterApplier into filteredBitmap. OK starts SaveTask off the main
 * thread, and its callbacks finish the activity with RESULT_OK and the path, or with
 * RESULT_CANCELED. The two bitmap fields and the flags are shared state between the click handler,
 * the save task and the cleanup path.
 */
package screen.recorder.modules.edit.picture.operation.filter;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import screen.recorder.R;
import com.makeramen.roundedimageview.RoundedImageView;
import screen.recorder.common.util.EventLogger;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.edit.picture.picker.PickerManager;
import screen.recorder.modules.edit.picture.picker.PictureUtils;
import screen.recorder.modules.screen.ImageSaver;
import screen.recorder.modules.edit.picture.operation.BitmapUtils;
import screen.recorder.utils.AppUtils;

/**
 * 对图片应用滤镜，确认后保存为临时图片并把路径返回给调用方。
 */
public class FilterActivity extends BaseActivity {
    /**
     * One listener serves every button and tells them apart by view id.
     */
    private FilterClickListener clickListener;
    private String picturePath;
    private ImageView previewView;
    private Bitmap originalBitmap;
    private Bitmap filteredBitmap;
    /**
     * Set only by the filter buttons, so the preview refresh and border highlight after the switch
     * run for those buttons and not for cancel or OK.
     */
    private boolean hasChanges = false;
    /**
     * True only while filteredBitmap came from a real filter. If OK is pressed while it is false,
     * nothing is saved and the activity finishes as cancelled.
     */
    private boolean filterApplied = false;
    private Dialog progressDialog;
    /**
     * The button currently drawn with a border, which is moved on each filter tap.
     */
    private View selectedView;
    /**
     * Kept so onDestroy can cancel a save that is still running.
     */
    private SaveTask saveTask;

    private void initViews() {
        clickListener = new FilterClickListener();

        findViewById(R.id.filter_original).setOnClickListener(clickListener);
        findViewById(R.id.natural).setOnClickListener(clickListener);
        findViewById(R.id.sweet).setOnClickListener(clickListener);
        findViewById(R.id.delicacy).setOnClickListener(clickListener);
        findViewById(R.id.scenery).setOnClickListener(clickListener);
        findViewById(R.id.retro).setOnClickListener(clickListener);
        findViewById(R.id.fade).setOnClickListener(clickListener);
        findViewById(R.id.cartoon).setOnClickListener(clickListener);
        findViewById(R.id.emboss).setOnClickListener(clickListener);
        findViewById(R.id.iv_cancel).setOnClickListener(clickListener);
        findViewById(R.id.iv_ok).setOnClickListener(clickListener);

        previewView = findViewById(R.id.iv_picture);
        // The selection starts on the original button, because the first preview is unfiltered.
        selectedView = findViewById(R.id.filter_original);
    }

    /**
     * A null file means the save produced nothing, and that is treated the same as a cancel.
     */
    private void finishWithResult(File savedFile) {
        if (savedFile == null) {
            cancelAndFinish();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("temp_picture_path", savedFile.getAbsolutePath());
        setResult(RESULT_OK, intent);
        // The result is set before the bitmaps are released and the activity finishes.
        recycleBitmaps();
        //统计一下滤镜有无成功
        EventLogger.logEvent(getApplicationContext(), "ei_Filter_success");

        finish();
    }

    /**
     * The body is left empty so the back key does nothing. The user has to leave through cancel or
     * OK.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽back键，由用户选择
    }

    private void loadPicture(final String path) {
        try {
            // Posting delays the decode until the view is laid out, so getWidth and getHeight give
            // real sizes for sampling instead of 0.
            previewView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The orientation is read from the file first and applied after decoding,
                        // so the preview appears upright.
                        int rotation = PictureUtils.readRotation(path);
                        originalBitmap = BitmapUtils.decodeSampledBitmap(path, previewView.getWidth(), previewView.getHeight());
                        if (originalBitmap == null) {
                            Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        if (rotation != 0) {
                            originalBitmap = PictureUtils.rotateBitmap(originalBitmap, rotation);
                        }

                        // filteredBitmap points to the same object as originalBitmap until a
                        // filter is picked.
                        filteredBitmap = originalBitmap;

                        previewView.setImageBitmap(originalBitmap);

                    } catch (Exception e) {
                        // 对于没预料到的问题抓取一下，直接finish，给提示就行了
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            // This catches failures that happen while posting, separately from failures inside the
            // posted task.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void cancelAndFinish() {
        setResult(RESULT_CANCELED, new Intent());
        recycleBitmaps();
        finish();
    }

    private void recycleBitmaps() {
        // The preview lets go of the bitmap first, since the closing screen may still draw. When
        // both fields hold the same object, the first recycle covers both, and the isRecycled
        // check skips a second recycle.
        previewView.setImageBitmap(null);
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (filteredBitmap != null && !filteredBitmap.isRecycled()) {
            filteredBitmap.recycle();
            filteredBitmap = null;
        }
    }

    /**
     * filteredBitmap is null when FilterApplier failed. In that case the preview keeps its
     * previous image and only a toast is shown.
     */
    private void refreshPreview() {
        try {
            if (null == filteredBitmap) {
                Toast.makeText(this.getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            previewView.setImageBitmap(filteredBitmap);
            previewView.invalidate();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialog is created the first time and reused afterwards. It cannot be cancelled, so the
     * user cannot dismiss it in the middle of a save.
     */
    private void showProgress() {
        if (progressDialog == null) {
            View view = View.inflate(getApplicationContext(), R.layout.circle_progress_bar_layout, null);
            if (view == null) {
                // If inflating fails, no dialog is shown. hideProgress handles the dialog still
                // being null.
                return;
            }
            progressDialog = AppUtils.showCenteredDialog(this, view);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_activity_layout);

        Intent intent = getIntent();
        // Without an intent, the path falls back to the first image selected in the picker.
        picturePath = (intent == null)
                ? PickerManager.getInstance().getSelectedImages().get(0).path
                : intent.getStringExtra("picture_path");
        initViews();
        loadPicture(picturePath);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (saveTask != null) {
            // Cancelling makes the task run onCancelled instead of onPostExecute.
            saveTask.cancel(true);
        }
        hideProgress();
        clickListener = null;
    }

    private class FilterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Cancel returns RESULT_CANCELED whether or not a filter was previewed.
                case R.id.iv_cancel:
                    hasChanges = false;
                    cancelAndFinish();
                    EventLogger.logEvent(getApplicationContext(), "ei_Filter_cancel");
                    break;
                case R.id.iv_ok:
                    hasChanges = false;
                    // The early return also skips the highlight code below.
                    if (!filterApplied) {
                        cancelAndFinish();
                        return;
                    }
                    try {
                        // The current filtered bitmap is handed to the task, which saves it and
                        // then recycles it.
                        saveTask = new SaveTask(filteredBitmap);
                        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        EventLogger.logEvent(getApplicationContext(), "ei_Filter_confirm");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
                        cancelAndFinish();
                    }
                    break;
                case R.id.filter_original:
                    hasChanges = true;
                    filterApplied = false;
                    // Choosing the original again points the preview back at the unfiltered
                    // bitmap, so OK will then save nothing.
                    filteredBitmap = originalBitmap;
                    break;
                case R.id.natural:
                    hasChanges = true;
                    filterApplied = true;
                    // Mode numbers 1 to 8 match the cases in FilterApplier.createFilter, and each
                    // filter always starts from originalBitmap rather than from the previous
                    // result.
                    filteredBitmap = FilterApplier.applyFilter(getApplicationContext(), originalBitmap, 1);
                    break;
                case R.id.sweet:
                    hasChanges = true;
                    filterApplied = true;
                    filteredBitmap = FilterApplier.applyFilter(getApplicationContext(), originalBitmap, 2);
                    break;
                case R.id.delicacy:
                    hasChanges = true;
                    filterApplied = true;
                    filteredBitmap = FilterApplier.applyFilter(getApplicationContext(), originalBitmap, 3);
                    break;
                case R.id.scenery:
                    hasChanges = true;
                    filterApplied = true;
                    filteredBitmap = FilterApplier.applyFilter(getApplicationContext(), originalBitmap, 4);
                    break;
                case R.id.retro:
                    hasChanges = true;
                    filterApplied = true;
                    filteredBitmap = FilterApplier.applyFilter(getApplicationContext(), originalBitmap, 5);
                    break;
                case R.id.fade:
                    hasChanges = true;
                    filterApplied = true;
                    filteredBitmap = FilterApplier.applyFilter(getApplicationContext(), originalBitmap, 6);
                    break;
                case R.id.cartoon:
                    hasChanges = true;
                    filterApplied = true;
                    filteredBitmap = FilterApplier.applyFilter(getApplicationContext(), originalBitmap, 7);
                    break;
                case R.id.emboss:
                    hasChanges = true;
                    filterApplied = true;
                    filteredBitmap = FilterApplier.applyFilter(getApplicationContext(), originalBitmap, 8);
                    break;
            }

            // The previous button's border is set to 0 and the tapped one's to 3. This cast
            // requires every filter button to be a RoundedImageView.
            if (hasChanges) {
                refreshPreview();
                if (selectedView != null) {
                    ((RoundedImageView) selectedView).setBorderWidth(0f);
                }
                selectedView = v;
                ((RoundedImageView) selectedView).setBorderWidth(3f);
            }
        }
    }

    /**
     * The bitmap is written on a worker thread, and the result or cancellation is handled on the
     * main thread.
     */
    private class SaveTask extends AsyncTask<Void, Void, File> {
        private Bitmap sourceBitmap;

        SaveTask(Bitmap bitmap) {
            sourceBitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected File doInBackground(Void... params) {
            Log.d("ScreenShot", "doInBackground...");
            try {
                // The file is saved with the prefix "temp_". The returned File becomes the path
                // given to the caller.
                return ImageSaver.getInstance(getApplicationContext()).saveBitmap(sourceBitmap, "temp_");
            } catch (Exception e) {
                // Cancelling here sends control to onCancelled instead of onPostExecute, so the
                // null return value is never used.
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPostExecute(File savedFile) {
            // sourceBitmap is the activity's filteredBitmap, so when recycleBitmaps runs inside
            // finishWithResult it finds that bitmap already recycled.
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
            }
            hideProgress();
            finishWithResult(savedFile);
        }

        @Override
        protected void onCancelled() {//保存失败了，就直接finish吧。让用户知道。
            super.onCancelled();
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
            }
            Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
            // 失败也是统计的。
            EventLogger.logEvent(getApplicationContext(), "ei_Filter_failed");
            hideProgress();
            cancelAndFinish();
        }
    }
}
