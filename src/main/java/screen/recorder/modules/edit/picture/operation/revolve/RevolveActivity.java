/*
 * Lets the user turn a picture by quarter turns or mirror it either way, then hands a saved copy
 * back to the caller. onCreate takes the path from the launching intent, or from the picker's
 * first selected image when there is no intent, and loadPicture decodes it once the image view has
 * been laid out. Each transform replaces the shared bitmap field and sets edited. Confirming an
 * edited picture runs SaveTask off the main thread, which writes the bitmap and finishes with
 * RESULT_OK and the file path; cancel, save failures or an unedited confirm finish with
 * RESULT_CANCELED.
 */
package screen.recorder.modules.edit.picture.operation.revolve;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import screen.recorder.R;
import screen.recorder.common.util.EventLogger;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.edit.picture.operation.BitmapUtils;
import screen.recorder.modules.edit.picture.picker.PictureUtils;
import screen.recorder.modules.edit.picture.picker.PickerManager;
import screen.recorder.modules.edit.picture.picker.bean.ImageItem;
import screen.recorder.modules.screen.ImageSaver;
import screen.recorder.utils.AppUtils;
import me.drakeet.support.toast.ToastCompat;

public class RevolveActivity extends BaseActivity implements View.OnClickListener {
    private ImageView pictureView;
    private ImageView rotateButton;
    private ImageView flipHorizontalButton;
    private ImageView flipVerticalButton;
    private ImageView cancelButton;
    private ImageView okButton;

    /**
     * Current working image; each transform assigns its result here, and recycleBitmap frees it
     * before the screen finishes.
     */
    private Bitmap bitmap;
    private SaveTask saveTask;

    /**
     * Becomes true only after a transform; while false, OK acts like cancel and nothing is
     * written.
     */
    private boolean edited = false;

    private String picturePath;
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.revolve_activity_layout);

        Intent intent = getIntent();
        ImageItem imageItem;
        // Only a null intent falls back to the picker's first selected image; an intent lacking
        // the picture_path extra leaves picturePath null.
        if (intent == null) {
            imageItem = PickerManager.getInstance().getSelectedImages().get(0);
            picturePath = imageItem.path;
        } else {
            picturePath = intent.getStringExtra("picture_path");
        }

        initViews();

        loadPicture(picturePath);

    }

    private void initViews() {
        pictureView = (ImageView) findViewById(R.id.iv_picture);
        rotateButton = (ImageView) findViewById(R.id.iv_vertical_revolve);
        flipHorizontalButton = (ImageView) findViewById(R.id.iv_left_right_revolve);
        flipVerticalButton = (ImageView) findViewById(R.id.iv_up_down_revolve);
        cancelButton = (ImageView) findViewById(R.id.iv_cancel);
        okButton = (ImageView) findViewById(R.id.iv_ok);

        rotateButton.setOnClickListener(this);
        flipHorizontalButton.setOnClickListener(this);
        flipVerticalButton.setOnClickListener(this);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void finishWithFile(File file) {
        // A null file means the save produced nothing, so the caller gets RESULT_CANCELED instead
        // of a path.
        if (file == null) {
            cancelAndFinish();
        } else {
            Intent intent = new Intent();
            // The caller reads the saved copy from the temp_picture_path extra.
            intent.putExtra("temp_picture_path", file.getAbsolutePath());
            setResult(RESULT_OK, intent);

            EventLogger.logEvent(getApplicationContext(), "ei_rotate_success");

            recycleBitmap();
            finish();
        }
    }

    private void loadPicture(final String path) {
        try {
            // Posting defers decoding until the view has been measured, so getWidth and getHeight
            // give the sampling target size; before layout they would be zero.
            pictureView.post(new Runnable() {
                @Override
                public void run() {
                    // A nonzero rotation read for the file is applied after decoding, so the shown
                    // bitmap, and any later save, start from that orientation.
                    int rotation = PictureUtils.readRotation(path);

                    bitmap = BitmapUtils.decodeSampledBitmap(path, pictureView.getWidth(), pictureView.getHeight());
                    if (bitmap == null) {
                        Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }

                    if (rotation != 0) {
                        bitmap = PictureUtils.rotateBitmap(bitmap, rotation);
                    }

                    pictureView.setImageBitmap(bitmap);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            ToastCompat.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void cancelAndFinish() {
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        recycleBitmap();
        finish();
    }

    /**
     * The guard and the nulling mean repeated calls are harmless. The view lets go of the bitmap
     * first, since the closing screen may still draw.
     */
    private void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            pictureView.setImageBitmap(null);
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void showProgress() {
        // The non-cancelable dialog is built once and reused; if inflation yields null, no dialog
        // is shown but the save still runs.
        if (progressDialog == null) {
            View view = View.inflate(getApplicationContext(), R.layout.circle_progress_bar_layout, null);
            if (view == null) {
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
    public void onBackPressed() {
        //disable back pressed.
        return;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_vertical_revolve:
                // Each tap adds a 90 degree turn; after four taps the picture looks as it began,
                // yet edited stays true and OK still saves.
                bitmap = BitmapRevolver.rotate(bitmap, 90);
                // A null result from the transform ends the activity as canceled.
                if (bitmap == null) {
                    cancelAndFinish();
                }

                break;
            case R.id.iv_left_right_revolve:
                // Factors (-1, 1) negate only the x axis, mirroring left to right.
                bitmap = BitmapRevolver.scale(bitmap, -1, 1);
                if (bitmap == null) {
                    cancelAndFinish();
                }

                break;
            case R.id.iv_up_down_revolve:
                // Factors (1, -1) negate only the y axis, mirroring top to bottom.
                bitmap = BitmapRevolver.scale(bitmap, 1, -1);
                if (bitmap == null) {
                    cancelAndFinish();
                }

                break;
            case R.id.iv_ok:
                // An unedited picture is not saved; performClick goes through the cancel case, so
                // ei_rotate_cancel is logged as well.
                if (!edited) {
                    cancelButton.performClick();
                } else {
                    saveTask = new SaveTask();
                    // The thread pool executor runs the save alongside other AsyncTasks instead of
                    // queuing behind them on the serial default executor.
                    saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    EventLogger.logEvent(getApplicationContext(), "ei_rotate_confirm");
                }

                // Returning skips the shared tail below, which belongs only to the three
                // transforms.
                return;

            case R.id.iv_cancel:
                cancelAndFinish();

                EventLogger.logEvent(getApplicationContext(), "ei_rotate_cancel");

                return;

            default:
                return;
        }

        // Reached only by the three transform cases, so the view and edited change only after a
        // transform.
        pictureView.setImageBitmap(bitmap);
        edited = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Listeners are cleared so the views no longer hold a reference to the activity.
        if (rotateButton != null) {
            rotateButton.setOnClickListener(null);
        }

        if (flipHorizontalButton != null) {
            flipHorizontalButton.setOnClickListener(null);
        }

        if (flipVerticalButton != null) {
            flipVerticalButton.setOnClickListener(null);
        }

        if (okButton != null) {
            okButton.setOnClickListener(null);
        }

        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }

        if (saveTask != null) {
            // A save still running is cancelled so its onPostExecute does not run afterwards;
            // onCancelled runs in its place.
            saveTask.cancel(true);
        }
        hideProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Writes the current bitmap in the background while the progress dialog shows, then finishes
     * with the saved file or as canceled.
     */
    private class SaveTask extends AsyncTask<Void, Integer, File> {

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected File doInBackground(Void... params) {
            try {
                return saveEditedPicture(params);
            } catch (Exception e) {
                // Cancelling sends any save exception to onCancelled, which shows the failure
                // toast and finishes as canceled; the null return is then ignored.
                cancel(true);
                return null;
            }
        }

        private File saveEditedPicture(Void[] params) {
            // Reads the activity's bitmap field on the worker thread; while the modal dialog
            // shows, the transform buttons cannot replace it mid-save.
            return ImageSaver.getInstance(getApplicationContext()).saveBitmap(bitmap, "temp_");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            ToastCompat.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
            EventLogger.logEvent(getApplicationContext(), "ei_rotate_failed");
            hideProgress();
            cancelAndFinish();
        }

        @Override
        protected void onPostExecute(File file) {
            onPictureSaved(file);
        }

        private void onPictureSaved(File file) {
            hideProgress();
            // A null file, such as saveBitmap returning null without throwing, is handled by
            // finishWithFile as a cancel.
            finishWithFile(file);
        }
    }
}
