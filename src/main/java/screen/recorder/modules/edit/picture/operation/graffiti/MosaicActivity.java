/*
 * A screen for painting a mosaic over one picture. It decodes and rotates the image, hosts a
 * GraffitiView given a pixelated copy as shader bitmap, and returns the saved file path to the
 * caller. onCreate loads the picture first and stops if loading finished the activity; only then
 * does it build params and views. The view's onReady callback sets pen, shape, size and shader.
 * The onSaveRequested callback starts SaveBitmapTask, which writes the bitmap off the main thread
 * and passes the file to returnResult. Both the confirm and cancel outcomes recycle the source
 * bitmap before finishing.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import screen.recorder.R;
import screen.recorder.common.util.EventLogger;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.edit.picture.operation.BitmapUtils;
import screen.recorder.modules.edit.picture.picker.PickerManager;
import screen.recorder.modules.edit.picture.picker.PictureUtils;
import screen.recorder.modules.edit.picture.picker.bean.ImageItem;
import screen.recorder.modules.screen.ImageSaver;
import screen.recorder.utils.AppUtils;
import me.drakeet.support.toast.ToastCompat;

public class MosaicActivity extends BaseActivity {

    private ImageView okButton, cancelButton, defaultSizeButton;
    private TextView eraserButton, mosaicButton;
    private ToolbarClickListener clickListener;
    private String picturePath;
    private Bitmap sourceBitmap;
    private GraffitiParams graffitiParams;
    private GraffitiView graffitiView;
    private FrameLayout frameContainer;
    /**
     * Created on the first showProgress and reused afterwards.
     */
    private Dialog progressDialog;
    /**
     * Kept so onDestroy can cancel a save that is still running.
     */
    private SaveBitmapTask saveTask;

    /**
     * Needs sourceBitmap and graffitiParams already set, since the GraffitiView is built from
     * them; onCreate calls it after loadPicture.
     */
    private void initViews() {
        clickListener = new ToolbarClickListener();
        frameContainer = (FrameLayout) findViewById(R.id.iv_picture);
        cancelButton = (ImageView) findViewById(R.id.iv_cancel);
        okButton = (ImageView) findViewById(R.id.iv_ok);
        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        findViewById(R.id.iv_one).setOnClickListener(clickListener);
        findViewById(R.id.iv_two).setOnClickListener(clickListener);
        findViewById(R.id.iv_three).setOnClickListener(clickListener);
        defaultSizeButton = (ImageView) findViewById(R.id.iv_four);
        defaultSizeButton.setOnClickListener(clickListener);
        findViewById(R.id.iv_five).setOnClickListener(clickListener);
        findViewById(R.id.iv_undo).setOnClickListener(clickListener);
        mosaicButton = (TextView) findViewById(R.id.iv_mosaic);
        mosaicButton.setOnClickListener(clickListener);
        // Mosaic starts highlighted, matching the HAND pen set in onReady.
        mosaicButton.setTextColor(getResources().getColor(R.color.primary_color));
        eraserButton = (TextView) findViewById(R.id.tv_eraser);
        eraserButton.setOnClickListener(clickListener);
        
        try {
            // 初始化涂鸦画笔
            graffitiView = new GraffitiView(MosaicActivity.this, sourceBitmap, graffitiParams.savePath, graffitiParams.antiAlias, new GraffitiCallback() {
                @Override
                public void onReady() {
                    // A positive params size wins (64 from onCreate); zero or less keeps the
                    // view's own size.
                    graffitiView.setPaintSize(graffitiParams.paintSize > 0.0f ? graffitiParams.paintSize : graffitiView.getPaintSize());
                    graffitiView.setPen(GraffitiView.Pen.HAND);
                    graffitiView.setShape(GraffitiView.Shape.HAND_WRITE);
                    // Mirror tiling in both directions fills the shader beyond the pixelated
                    // bitmap's edges.
                    graffitiView.setShaderBitmap(BitmapUtils.pixelate(sourceBitmap), Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
                }

                @Override
                public void onSaveRequested(Bitmap result, Bitmap srcOriginal) {
                    // Only the result bitmap is saved, so the returned original is recycled here.
                    if (srcOriginal != null) {
                        srcOriginal.recycle();
                    }

                    saveTask = new SaveBitmapTask(result);
                    // Runs on the thread pool executor rather than AsyncTask's default serial one.
                    saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onShapeChanged(GraffitiSelectableItem item, boolean selected) {

                }

                @Override
                public void onPenChanged(GraffitiView.Pen pen, float paintSize, float textSize) {

                }
            });

            graffitiView.setIsDrawableOutside(false);
            graffitiView.setAmplifierScale(-1f);

            // Clears the container first so it holds only this GraffitiView, filling it in both
            // directions.
            frameContainer.removeAllViews();
            frameContainer.addView(graffitiView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            e.printStackTrace();
            ToastCompat.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 返回最终图片
     */
    private void returnResult(File file) {
        // A null file is handled like a cancel.
        if (file == null) {
            cancelEdit();
            return;
        }

        Intent intent = new Intent();
        // The saved file's path goes back under the temp_picture_path extra.
        intent.putExtra("temp_picture_path", file.getAbsolutePath());
        setResult(Activity.RESULT_OK, intent);
        EventLogger.logEvent(getApplicationContext(), "ei_mosaics_success");
        // Frees the source bitmap before finishing, as cancelEdit does.
        recycleSourceBitmap();
        finish();
    }

    /**
     * 加载图片，并按图片的旋转角度进行旋转
     */
    private void loadPicture(String path) {
        try {
            // 获取设置的旋转角度
            int rotation = PictureUtils.readRotation(path);
            
            sourceBitmap = BitmapUtils.decodeSampledBitmap(path, 0, 0);

            // A failed decode finishes the activity here, and onCreate's isFinishing check then
            // stops setup.
            if(sourceBitmap == null) {
                Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            
            // 设置不为0才会实际旋转
            if (rotation != 0) {
                // The rotated bitmap replaces the decoded one in the field.
                sourceBitmap = PictureUtils.rotateBitmap(sourceBitmap, rotation);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastCompat.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    /**
     * Sets RESULT_CANCELED with an empty intent and frees the source bitmap before closing.
     */
    private void cancelEdit() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        recycleSourceBitmap();
        finish();
    }

    /**
     * Since super is not called, the system back key neither finishes the activity nor sets a
     * result.
     */
    @Override
    public void onBackPressed() {
        // 不允许执行返回操作，手动点击Toolbar
    }

    /**
     * Handles every toolbar button and tracks which size button is highlighted. selectChanged is
     * reset on each click, set true only by the five size buttons, and drives the highlight swap
     * at the end.
     */
    private class ToolbarClickListener implements View.OnClickListener {
        private View selectedView;
        private boolean selectChanged;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_ok:
                    selectChanged = false;

                    // With no edits, confirm falls through to cancel by clicking the cancel
                    // button, so the cancel result and its event are used instead of saving.
                    if (!graffitiView.isModified()) {
                        cancelButton.performClick();
                        break;
                    }

                    graffitiView.save();
                    EventLogger.logEvent(getApplicationContext(), "ei_mosaics_confirm");
                    break;
                case R.id.iv_cancel:
                    selectChanged = false;
                    cancelEdit();
                    EventLogger.logEvent(getApplicationContext(), "ei_mosaics_cancel");
                    break;
                case R.id.iv_one:
                    selectChanged = true;
                    // The five size buttons give 16, 32, 48, 64 and 80. The fourth matches the
                    // starting size from onCreate and is the one highlighted by default.
                    graffitiView.setPaintSize(16);
                    break;
                case R.id.iv_two:
                    selectChanged = true;
                    graffitiView.setPaintSize(32);
                    break;
                case R.id.iv_three:
                    selectChanged = true;
                    graffitiView.setPaintSize(48);
                    break;
                case R.id.iv_four:
                    selectChanged = true;
                    graffitiView.setPaintSize(64);
                    break;
                case R.id.iv_five:
                    selectChanged = true;
                    graffitiView.setPaintSize(80);
                    break;
                case R.id.iv_undo:
                    selectChanged = false;
                    // Undo runs only when the view reports modifications.
                    if (graffitiView.isModified()) {
                        graffitiView.undo();
                    }
                    break;
                case R.id.tv_eraser:
                    selectChanged = false;
                    mosaicButton.setTextColor(getResources().getColor(R.color.black));
                    eraserButton.setTextColor(getResources().getColor(R.color.primary_color));
                    // Each eraser tap adds 0.5 to the current size, so from 64 one tap gives 64.5
                    // and a second 65.
                    graffitiView.setPaintSize(graffitiView.getPaintSize() + 0.5f);
                    graffitiView.setPen(GraffitiView.Pen.ERASER);
                    break;
                case R.id.iv_mosaic:
                    selectChanged = false;
                    mosaicButton.setTextColor(getResources().getColor(R.color.primary_color));
                    eraserButton.setTextColor(getResources().getColor(R.color.black));
                    // Switches back to the HAND pen but keeps whatever size is current, including
                    // any eraser increase.
                    graffitiView.setPen(GraffitiView.Pen.HAND);
                    break;
                default:
                    break;
            }

            // On the first size click nothing is tracked yet, so the default fourth button is
            // unhighlighted before the clicked one gets the stroke background. The casts require
            // every size button to be an ImageView.
            if(selectChanged) {
                if(selectedView == null) {
                    selectedView = defaultSizeButton;
                }
                
                ((ImageView)selectedView).setImageResource(R.drawable.circular_gray_bg);
                selectedView = v;
                ((ImageView)selectedView).setImageResource(R.drawable.circular_gray_stroke_bg);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mosaic_activity_layout);
        
        Intent intent = getIntent();
        // Without an intent, the first image selected in PickerManager is used; otherwise the
        // picture_path extra.
        picturePath = intent == null ? PickerManager.getInstance().getSelectedImages().get(0).path 
                : intent.getStringExtra("picture_path");

        loadPicture(picturePath);
        // loadPicture may call finish on failure, and stopping here keeps initViews from building
        // a view with no bitmap.
        if (isFinishing()) {
            return;
        }

        /* 涂鸦参数 */
        graffitiParams = new GraffitiParams();
        graffitiParams.picturePath = picturePath;
        // Same value as the default-highlighted size button.
        graffitiParams.paintSize = 64;
        
        initViews();
    }


    private void recycleSourceBitmap() {
        // The guard lets both the cancel and result paths call this; the field is nulled after
        // recycling.
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
    }

    private void showProgress() {
        // Builds the dialog once and keeps it. Back and outside touches cannot cancel it, so it
        // stays until hideProgress.
        if (progressDialog == null) {
            View root = View.inflate(getApplicationContext(), R.layout.circle_progress_bar_layout, null);
            // If inflation yields nothing, no dialog is built or shown.
            if(root == null) {return;}

            progressDialog = AppUtils.showCenteredDialog(this, root);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        progressDialog.show();
    }


    private void hideProgress() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the held button listeners and dismisses the dialog. Cancelling a running save
        // here routes it to onCancelled instead of onPostExecute.
        super.onDestroy();
        clickListener = null;
        if(okButton != null) {
            okButton.setOnClickListener(null);
        }

        if(cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }

        if(defaultSizeButton != null) {
            defaultSizeButton.setOnClickListener(null);
        }

        if(mosaicButton != null) {
            mosaicButton.setOnClickListener(null);
        }

        if(eraserButton != null) {
            eraserButton.setOnClickListener(null);
        }

        if(saveTask != null) {
            saveTask.cancel(true);
        }
        hideProgress();
    }

    /**
     * Holds the bitmap it is given and recycles it in whichever of onPostExecute or onCancelled
     * runs.
     */
    private class SaveBitmapTask extends AsyncTask<Void, Void, File> {
        private Bitmap bitmap;

        SaveBitmapTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected File doInBackground(Void... params) {
            try {
                // Writes the file with a temp_ prefix. Any exception cancels the task, so
                // onCancelled reports the failure and cancels the edit.
                return ImageSaver.getInstance(getApplicationContext()).saveBitmap(bitmap, "temp_");
            } catch (Exception e) {
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected void onPostExecute(File file) {
            // The bitmap has been written by now, so it is recycled before the result is returned.
            if(bitmap != null ) {bitmap.recycle();}

            hideProgress();
            returnResult(file);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Also runs when onDestroy cancels the task, so the failure toast and event are
            // reported then too.
            if(bitmap != null ) {bitmap.recycle();}

            ToastCompat.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
            EventLogger.logEvent(getApplicationContext(), "ei_mosaics_failed");
            hideProgress();
            cancelEdit();
        }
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
