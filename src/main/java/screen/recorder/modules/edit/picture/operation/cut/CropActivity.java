/*
 * Shows one picture in a crop view and writes the chosen area to a temporary file, returning that
 * file's path to the caller as an activity result. The path comes from the "picture_path" intent
 * extra, or from the first image picked through PickerManager when there is no intent. After
 * layout the bitmap is decoded, rotated if needed and shown. Confirm starts CropSaveTask, which
 * saves off the main thread and passes the file to handleResult. A failed save ends in
 * onCancelled, which finishes with RESULT_CANCELED, and every exit through cancelAndFinish or
 * handleResult recycles the bitmap.
 */
package screen.recorder.modules.edit.picture.operation.cut;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

public class CropActivity extends BaseActivity implements View.OnClickListener {
    private CropImageView cropImageView;
    private ImageView okButton;
    private ImageView cancelButton;
    private Bitmap bitmap;
    private String picturePath;
    private Dialog progressDialog;
    /**
     * Kept so onDestroy can cancel a save that is still running.
     */
    private CropSaveTask cropTask;

    // Back is ignored; the crop screen is left through cancel or confirm.
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View view) {
        Context context;
        String event;
        // Each handled button logs its event only after its action has started. Any other view id
        // returns without logging.
        switch (view.getId()) {
            case R.id.iv_cancel:
                cancelAndFinish();
                context = getApplicationContext();
                event = "ei_crop_cancel";
                break;
            case R.id.iv_ok:
                // An unusable crop area is treated as a cancel: the simulated click runs the
                // cancel branch, which logs "ei_crop_cancel". The return skips the confirm event.
                if(!cropImageView.isCropAreaValid()) {
                    cancelButton.performClick();
                    return;
                }
                cropTask = new CropSaveTask();
                // The thread pool executor keeps the save from queuing behind other AsyncTasks on
                // the default serial executor.
                cropTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                context = getApplicationContext();
                event = "ei_crop_confirm";
                break;
            default:
                return;
        }
        EventLogger.logEvent(context, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_activity_layout);
        Intent intent = getIntent();
        if(intent == null) {
            // get(0) throws if no image has been picked.
            picturePath = PickerManager.getInstance().getSelectedImages().get(0).path;
        } else {
            picturePath = intent.getStringExtra("picture_path");
        }
        initViews();
        loadBitmap(picturePath);
    }

    private void initViews() {
        cropImageView = (CropImageView) findViewById(R.id.iv_picture);
        cancelButton = (ImageView) findViewById(R.id.iv_cancel);
        okButton = (ImageView) findViewById(R.id.iv_ok);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        cropImageView.setGuidelines(CropOverlayView.GUIDELINES_ON_TOUCH);
        cropImageView.setFixedAspectRatio(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(okButton != null)
            okButton.setOnClickListener(null);
        if(cancelButton != null)
            cancelButton.setOnClickListener(null);
        // Cancelling with interruption means AsyncTask delivers onCancelled instead of
        // onPostExecute.
        if(cropTask != null)
            cropTask.cancel(true);
        // Dismissing here keeps the progress dialog from outliving the activity's window.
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
     * A null file, for example when saveBitmap returns null without throwing, is handled as a
     * cancel.
     */
    private void handleResult(File result) {
        if(result == null) {
            cancelAndFinish();
            return;
        }
        Intent intent = new Intent();
        // The caller reads the cropped picture's path from "temp_picture_path".
        intent.putExtra("temp_picture_path", result.getAbsolutePath());
        setResult(Activity.RESULT_OK, intent);
        EventLogger.logEvent(getApplicationContext(), "ei_crop_success");
        recycleBitmap();
        finish();
    }

    private void loadBitmap(final String path) {
        try {
            // Decode once the view is laid out so its size is known.
            cropImageView.post(new Runnable() {
                @Override
                public void run() {
                    int rotation = PictureUtils.readRotation(path);
                    bitmap = BitmapUtils.decodeSampledBitmap(
                            path, cropImageView.getWidth(), cropImageView.getHeight());
                    // When decoding fails, the activity finishes without calling setResult, so the
                    // caller receives Android's default RESULT_CANCELED.
                    if(bitmap == null) {
                        Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        // The bitmap is rotated only for a non-zero rotation, so unrotated
                        // pictures skip the extra copy.
                        if(rotation != 0)
                            bitmap = PictureUtils.rotateBitmap(bitmap, rotation);
                        cropImageView.setImageBitmap(bitmap);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void cancelAndFinish() {
        setResult(Activity.RESULT_CANCELED, new Intent());
        recycleBitmap();
        finish();
    }

    private void recycleBitmap() {
        // Nulling the field keeps a second call from recycling the same bitmap again. The view
        // lets go of it first, since the closing screen may still draw.
        if(bitmap != null && !bitmap.isRecycled()) {
            cropImageView.setImageBitmap(null);
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void showProgress() {
        // The dialog is built on the first call and reused after that, so later calls only show it
        // again.
        if(progressDialog == null) {
            View view = View.inflate(
                    getApplicationContext(), R.layout.circle_progress_bar_layout, null);
            // If inflation yields no view, no dialog is created and nothing is shown.
            if(view == null)
                return;
            progressDialog = AppUtils.showCenteredDialog(this, view);
            // The dialog can't be dismissed by the user, which keeps the screen blocked until the
            // save ends.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Runs in this order: onPreExecute shows progress on the main thread, doInBackground crops and
     * saves, then either onPostExecute or onCancelled runs on the main thread.
     */
    private class CropSaveTask extends AsyncTask<Void, Void, File> {
        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected File doInBackground(Void... params) {
            try {
                return ImageSaver.getInstance(getApplicationContext())
                        .saveBitmap(cropImageView.getCroppedImage(), "temp_");
            } catch (Exception e) {
                // Marking the task cancelled routes the result to onCancelled, and the null
                // returned below is not delivered to onPostExecute.
                cancel(true);
            }
            return null;
        }

        protected void onFileSaved(File file) {
            hideProgress();
            handleResult(file);
        }

        @Override
        protected void onCancelled() {
            // This also runs when onDestroy cancels the task, so the failure toast and event
            // follow in that case too.
            super.onCancelled();
            Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
            EventLogger.logEvent(getApplicationContext(), "ei_crop_failed");
            hideProgress();
            cancelAndFinish();
        }

        @Override
        protected void onPostExecute(File file) {
            // The file may be null here, and handleResult turns null into a cancel.
            onFileSaved(file);
        }
    }
}
