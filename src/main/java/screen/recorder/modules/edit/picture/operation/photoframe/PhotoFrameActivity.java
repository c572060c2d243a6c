/*
 * Lets the user pick one of eight frame images for a single photo, previews the photo inside the
 * chosen frame, and returns a saved composite to the caller. onCreate gets the photo path, then
 * loadPhoto decodes it on a later UI pass into a FrameView. Each thumbnail click runs applyFrame,
 * which rescales the frame to the photo and adds a copy of the photo as a sticker. OK captures the
 * FrameView and saves it on a background AsyncTask: success returns the file path with RESULT_OK,
 * while cancel, failure, or OK without a frame returns RESULT_CANCELED. The photo and frame
 * bitmaps are fields shared by these steps and are recycled before finishing.
 */
package screen.recorder.modules.edit.picture.operation.photoframe;

import me.drakeet.support.toast.ToastCompat;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

import screen.recorder.R;
import com.makeramen.roundedimageview.RoundedImageView;
import screen.recorder.common.util.EventLogger;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.edit.picture.operation.BitmapUtils;
import screen.recorder.modules.edit.picture.operation.addtext.TextItemFactory;
import screen.recorder.modules.edit.picture.picker.PickerManager;
import screen.recorder.modules.edit.picture.picker.bean.ImageItem;
import screen.recorder.modules.edit.picture.picker.PictureUtils;
import screen.recorder.modules.screen.ImageSaver;
import screen.recorder.utils.AppUtils;

public class PhotoFrameActivity extends BaseActivity {
    private String picturePath;
    private Bitmap photoBitmap;
    /**
     * Frame currently shown, already scaled to the photo; it is replaced and recycled on every
     * frame change.
     */
    private Bitmap frameBitmap;

    private LinearLayout photoContainer;
    private FrameView frameView;
    /**
     * Thumbnail that carries the highlight border; it starts as the first thumbnail even before
     * any frame is applied.
     */
    private View selectedView;
    /**
     * True after a thumbnail click and false after cancel or OK; the listener moves the highlight
     * only while it is true.
     */
    private boolean borderSelected = false;
    /**
     * Becomes true on the first thumbnail click and is never reset; OK while it is false cancels
     * instead of saving.
     */
    private boolean frameChosen = false;
    private TextItemFactory itemFactory;
    private SaveFrameTask saveTask;
    private Dialog progressDialog;

    /**
     * All ten clickable views, cancel, OK and the eight thumbnails, share one listener instance.
     */
    private void bindViews() {
        clickListener = new FrameClickListener();
        findViewById(R.id.iv_cancel).setOnClickListener(clickListener);
        findViewById(R.id.iv_ok).setOnClickListener(clickListener);
        findViewById(R.id.photoRes_one).setOnClickListener(clickListener);
        findViewById(R.id.photoRes_two).setOnClickListener(clickListener);
        findViewById(R.id.photoRes_three).setOnClickListener(clickListener);
        findViewById(R.id.photoRes_four).setOnClickListener(clickListener);
        findViewById(R.id.photoRes_five).setOnClickListener(clickListener);
        findViewById(R.id.photoRes_six).setOnClickListener(clickListener);
        findViewById(R.id.photoRes_seven).setOnClickListener(clickListener);
        findViewById(R.id.photoRes_eight).setOnClickListener(clickListener);
        selectedView = findViewById(R.id.photoRes_one);
        photoContainer = (LinearLayout) findViewById(R.id.iv_picture);
    }

    /**
     * Rebuilds the preview for frame resId. The old frame is recycled first, and the photo is
     * decoded again if it was recycled. Non-square frames go through scaleBitmap to the photo size
     * and square ones through scaleBitmapToFit; the FrameView then takes the frame's final size.
     * Any failure, including a click before loadPhoto has created frameView, is caught and shown
     * as a toast.
     */
    private void applyFrame(int resId) {
        try {
            if (frameBitmap != null && !frameBitmap.isRecycled()) {
                frameBitmap.recycle();
                frameBitmap = null;
            }

            if (photoBitmap.isRecycled()) {
                photoBitmap = decodePhoto(picturePath);
            }
            frameBitmap = BitmapFactory.decodeResource(getResources(), resId);
            if(frameBitmap.getWidth() != frameBitmap.getHeight())
                frameBitmap = BitmapUtils.scaleBitmap(frameBitmap, photoBitmap.getWidth(), photoBitmap.getHeight());
            else
                frameBitmap = BitmapUtils.scaleBitmapToFit(frameBitmap, photoBitmap.getWidth(), photoBitmap.getHeight());
            int frameWidth = frameBitmap.getWidth();
            int frameHeight = frameBitmap.getHeight();

            frameView.setFrameBitmap(frameBitmap);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(frameWidth,frameHeight);
            frameView.setLayoutParams(layoutParams);

            photoContainer.removeAllViews();
            photoContainer.addView(frameView);

            // The sticker gets its own mutable RGB_565 copy, so photoBitmap stays intact for the
            // next frame change.
            Bitmap bitmap = photoBitmap.copy(Bitmap.Config.RGB_565, true);
            RotatableSticker photoSticker = itemFactory.createPhotoFrameItem(bitmap, frameWidth,frameHeight, 5,150,100);
            frameView.setPicScale(1);
            frameView.addSticker(photoSticker);
        } catch (Exception e) {
            e.printStackTrace();
            ToastCompat.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private FrameClickListener clickListener;

    /**
     * Cancel and OK clear borderSelected so the highlight stays where it is; each thumbnail
     * applies its own drawable and marks a frame as chosen.
     */
    private class FrameClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_cancel:
                    borderSelected = false;
                    cancelAndFinish();
                    EventLogger.logEvent(getApplicationContext(),"ei_border_cancel");
                    break;
                case R.id.iv_ok:
                    borderSelected = false;
                    if(!frameChosen){
                        cancelAndFinish();
                        return;
                    }
                    saveFrame();
                    EventLogger.logEvent(getApplicationContext(),"ei_border_confirm");
                    break;
                case R.id.photoRes_one:
                    borderSelected = true;
                    frameChosen = true;
                    applyFrame(R.drawable.photoframe_1);
                    break;
                case R.id.photoRes_two:
                    borderSelected = true;
                    frameChosen = true;
                    applyFrame(R.drawable.photoframe_2);
                    break;
                case R.id.photoRes_three:
                    borderSelected = true;
                    frameChosen = true;
                    applyFrame(R.drawable.photoframe_3);
                    break;
                case R.id.photoRes_four:
                    borderSelected = true;
                    frameChosen = true;
                    applyFrame(R.drawable.photoframe_4);
                    break;
                case R.id.photoRes_five:
                    borderSelected = true;
                    frameChosen = true;
                    applyFrame(R.drawable.photoframe_5);
                    break;
                case R.id.photoRes_six:
                    borderSelected = true;
                    frameChosen = true;
                    applyFrame(R.drawable.photoframe_6);
                    break;
                case R.id.photoRes_seven:
                    borderSelected = true;
                    frameChosen = true;
                    applyFrame(R.drawable.photoframe_7);
                    break;
                case R.id.photoRes_eight:
                    borderSelected = true;
                    frameChosen = true;
                    applyFrame(R.drawable.photoframe_8);
                    break;
            }
            // Moves the highlight from the previous thumbnail to the clicked one; the casts
            // require every thumbnail to be a RoundedImageView or they throw.
            if (borderSelected) {
                ((RoundedImageView) selectedView).setBorderWidth(0f);
                selectedView = v;
                ((RoundedImageView) selectedView).setBorderWidth(3f);
            }
        }
    }

    /**
     * A null file is treated as a cancel. Otherwise the bitmaps are freed and the absolute path
     * goes back under "temp_picture_path" with RESULT_OK.
     */
    private void finishWithResult(File savedFile) {
        if (savedFile == null) {
            cancelAndFinish();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("temp_picture_path", savedFile.getAbsolutePath());
        setResult(RESULT_OK, intent);
        recycleBitmaps();
        EventLogger.logEvent(getApplicationContext(), "ei_border_success");
        finish();
    }

    /**
     * Posting to the container defers decoding to a later pass of the UI thread after onCreate
     * returns. frameView is created only inside this runnable, so it is null until then. A null
     * decode or any exception shows a toast and finishes the activity.
     */
    private void loadPhoto(final String path) {
        try {
            photoContainer.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        photoBitmap = decodePhoto(path);
                        if (photoBitmap == null) {
                            Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }

                        frameView = new FrameView(PhotoFrameActivity.this, photoBitmap);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(photoBitmap.getWidth(), photoBitmap.getHeight());
                        frameView.setLayoutParams(layoutParams);

                        photoContainer.removeAllViews();
                        photoContainer.addView(frameView);

                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastCompat.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ToastCompat.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Decodes the file sized against photoContainer and rotates it by the degree
     * PictureUtils.readRotation reports, when that is nonzero. Exceptions are swallowed, so
     * callers must handle a null result.
     */
    private Bitmap decodePhoto(String path) {
        Bitmap bitmap = null;
        try {
            int degree = PictureUtils.readRotation(path);
            bitmap = BitmapUtils.decodeBitmapForView(path, photoContainer);
            if (degree != 0) {
                bitmap = PictureUtils.rotateBitmap(bitmap, degree);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The back key is consumed and does nothing; the activity closes only through cancel, OK, a
     * save result or a load failure.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Reports RESULT_CANCELED with an empty Intent and frees both bitmaps before finishing.
     */
    private void cancelAndFinish() {
        this.setResult(RESULT_CANCELED, new Intent());
        recycleBitmaps();
        finish();
    }

    /**
     * Skips bitmaps that are already null or recycled, then clears both fields so later checks see
     * null.
     */
    private void recycleBitmaps() {
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
        }
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
        }
        photoBitmap = null;
        frameBitmap = null;
    }

    /**
     * The dialog is built once and reused, and neither back nor an outside touch can dismiss it;
     * if inflating the layout yields null, nothing is shown.
     */
    private void showProgress() {
        if (progressDialog == null) {
            View layout = View.inflate(getApplicationContext(), R.layout.circle_progress_bar_layout, null);
            if (layout == null)
                return;
            progressDialog = AppUtils.showCenteredDialog(this, layout);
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

    /**
     * Returns silently while frameView is not ready, and does nothing if the capture is null.
     * finishEditing runs before captureView. The task runs on the thread-pool executor rather than
     * AsyncTask's default serial one.
     */
    private void saveFrame() {
        try {
            if (!frameView.isReady())
                return;
            frameView.finishEditing();
            Bitmap bitmap = BitmapUtils.captureView(frameView);
            if (bitmap != null) {
                saveTask = new SaveFrameTask(bitmap);
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastCompat.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Owns the captured bitmap and recycles it on both the success and the cancel path.
     */
    private class SaveFrameTask extends AsyncTask<Void, Void, File> {
        private Bitmap bitmap;

        SaveFrameTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected File doInBackground(Void... params) {
            File dest;
            try {
                ImageSaver saver = ImageSaver.getInstance(getApplicationContext());
                dest = saver.saveBitmap(bitmap, "temp_");
            } catch (Exception e) {
                dest = null;
                // Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, so a
                // save error ends in the failure toast and a cancelled result.
                cancel(true);
            }
            return dest;
        }

        /**
         * Runs on the UI thread after the save completes; a null file still goes to
         * finishWithResult, which turns it into a cancel.
         */
        protected void onSaveDone(File savedFile) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            hideProgress();
            finishWithResult(savedFile);
        }

        /**
         * Reached after a save exception or when onDestroy cancels the task; it logs the failure
         * and closes with RESULT_CANCELED.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (bitmap != null) {
                bitmap.recycle();
            }
            ToastCompat.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
            EventLogger.logEvent(getApplicationContext(), "ei_border_failed");
            hideProgress();
            cancelAndFinish();
        }

        @Override
        protected void onPostExecute(File savedFile) {
            onSaveDone(savedFile);
        }
    }

    /**
     * Without a launching Intent, the path comes from the first image selected in PickerManager,
     * which must exist or get(0) throws; otherwise it comes from the "picture_path" extra.
     * bindViews must run before loadPhoto, because loadPhoto posts to photoContainer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoframe_activity_layout);
        Intent intent = getIntent();
        if (intent == null) {
            ImageItem item = PickerManager.getInstance().getSelectedImages().get(0);
            picturePath = item.path;
        } else {
            picturePath = intent.getStringExtra("picture_path");
        }
        itemFactory = new TextItemFactory(this);
        bindViews();
        loadPhoto(picturePath);
    }

    /**
     * Cancels a running save so onPostExecute is not delivered, and dismisses the progress dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (saveTask != null)
            saveTask.cancel(true);
        hideProgress();
        clickListener = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
