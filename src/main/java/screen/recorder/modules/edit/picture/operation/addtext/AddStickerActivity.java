/*
 * Lets the user place picture stickers over an image and saves the combined result as a file.
 * onCreate resolves the picture path, initViews wires the buttons and a two-row horizontal sticker
 * grid, and loadPicture defers decoding until the container is laid out so the picture can be
 * fitted to it and wrapped in an AddTextView. Tapping a sticker adds an item to that view.
 * Confirming captures the view and writes it to disk on a background AsyncTask, then returns the
 * file path under the "temp_picture_path" extra. Success, cancel, failure and destruction all
 * release the picture bitmap and the sticker typed array.
 */
package screen.recorder.modules.edit.picture.operation.addtext;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

/*添加贴纸*/
public class AddStickerActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout pictureContainer;
    private ImageView okButton, cancelButton, stickerSwitchButton;
    private String picturePath;
    /**
     * Owned by this activity and recycled in releaseResources.
     */
    private Bitmap pictureBitmap;
    private TextItemFactory stickerCreator;
    /**
     * Null until the runnable posted by loadPicture runs, so sticker taps and saves before then
     * land in their catch blocks.
     */
    private AddTextView stickerView;
    private SaveStickerTask saveTask;
    private Dialog progressDialog;
    private RecyclerView stickerPicker;
    /**
     * One array drives the grid item count, the drawables shown and the resource IDs decoded when
     * a sticker is picked.
     */
    private TypedArray stickerArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addsticker_activity_layout);
        // With no intent, falls back to the first image picked through PickerManager; otherwise
        // the path comes from the "picture_path" extra.
        Intent intent = getIntent();
        if (intent == null) {
            ImageItem item = PickerManager.getInstance().getSelectedImages().get(0);
            picturePath = item.path;
        } else {
            picturePath = intent.getStringExtra("picture_path");
        }
        stickerCreator = new TextItemFactory(this);
        initViews();
        // Must follow initViews, because loadPicture posts onto pictureContainer.
        loadPicture(picturePath);
    }

    private void initViews() {
        pictureContainer = (LinearLayout) findViewById(R.id.iv_picture);
        okButton = (ImageView) findViewById(R.id.iv_ok);
        cancelButton = (ImageView) findViewById(R.id.iv_cancel);
        stickerSwitchButton = (ImageView) findViewById(R.id.iv_sticker_switch);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        stickerSwitchButton.setOnClickListener(this);
        stickerArray = getResources().obtainTypedArray(R.array.sticker_array);
        // finish() only schedules closing, so the rest of initViews still runs after this.
        if (stickerArray == null) {
            finish();
        }
        stickerPicker = (RecyclerView) findViewById(R.id.sticker_picker);
        // A span count of 2 with horizontal orientation lays the stickers out in two rows that
        // scroll sideways.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setReverseLayout(false);
        layoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        stickerPicker.setLayoutManager(layoutManager);
        StickerAdapter stickerAdapter = new StickerAdapter();
        stickerPicker.setAdapter(stickerAdapter);
        stickerAdapter.setListener(new StickerSelectListener() {
            @Override
            public void onStickerSelected(int position) {
                // getResourceId yields the default -1 when the entry is not a resource, and
                // addSticker ignores that value.
                addSticker(stickerArray.getResourceId(position, -1));
            }
        });
    }

    /**
     * Decodes the sticker resource, turns it into an item through stickerCreator, resets the
     * view's picture scale to 1 and adds the item. Any exception, including a null stickerView
     * before the picture has loaded, ends in the failure toast.
     */
    private void addSticker(int stickerRes) {
        if (stickerRes == -1) {
            return;
        }
        try {
            Bitmap sticker = BitmapFactory.decodeResource(getResources(), stickerRes);
            StickerItem stickerItem = stickerCreator.createBitmapItem(sticker, stickerView, 5, 150, 100);
            stickerView.setPicScale(1);
            stickerView.addItem(stickerItem);
            sticker.recycle();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posting to the container delays the work until after layout, when the container has the
     * width and height that decodeBitmapForView divides by. The rotation is read from the file and
     * applied after the decode.
     */
    private void loadPicture(final String path) {
        try {
            pictureContainer.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int rotation = PictureUtils.readRotation(path);
                        pictureBitmap = BitmapUtils.decodeBitmapForView(path, pictureContainer);
                        if (pictureBitmap == null) {
                            Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        if (rotation != 0) {
                            pictureBitmap = PictureUtils.rotateBitmap(pictureBitmap, rotation);
                        }
                        stickerView = new AddTextView(AddStickerActivity.this, pictureBitmap);
                        // The view is sized to the bitmap's pixels, so captureView later produces
                        // an image with the picture's dimensions.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pictureBitmap.getWidth(), pictureBitmap.getHeight());
                        stickerView.setLayoutParams(lp);
                        pictureContainer.removeAllViews();
                        pictureContainer.addView(stickerView);
                        stickerView.setMultiAdd(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Left empty so that back does nothing; the screen closes only through the ok and cancel
     * buttons or a finishing path.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_ok:
                saveEdit();
                EventLogger.logEvent(getApplicationContext(), "ei_sticker_confirm");
                break;
            case R.id.iv_cancel:
                cancelAndFinish();
                EventLogger.logEvent(getApplicationContext(), "ei_sticker_cancel");
                break;
            case R.id.iv_sticker_switch:
                // Ignores toggles when the picker view was not found.
                if (stickerPicker == null) {
                    return;
                }
                if (stickerPicker.getVisibility() == View.VISIBLE) {
                    stickerPicker.setVisibility(View.GONE);
                    stickerSwitchButton.setImageResource(R.drawable.ic_sticker_open);
                } else {
                    stickerPicker.setVisibility(View.VISIBLE);
                    stickerSwitchButton.setImageResource(R.drawable.ic_sticker_close);
                }
                break;
        }
    }

    /**
     * A null file is treated as a cancel; otherwise the caller receives RESULT_OK and the absolute
     * path of the saved file.
     */
    private void finishWithResult(File file) {
        if (file == null) {
            cancelAndFinish();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("temp_picture_path", file.getAbsolutePath());
        setResult(Activity.RESULT_OK, intent);
        EventLogger.logEvent(getApplicationContext(), "ei_sticker_success");
        releaseResources();
        finish();
    }

    /**
     * Reports RESULT_CANCELED with an empty intent.
     */
    private void cancelAndFinish() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        releaseResources();
        finish();
    }

    /**
     * Nulls each field after recycling it, so repeated calls from a finish path and then onDestroy
     * do not recycle anything twice.
     */
    private void releaseResources() {
        if (pictureBitmap != null && !pictureBitmap.isRecycled()) {
            pictureBitmap.recycle();
            pictureBitmap = null;
        }
        if (stickerArray != null) {
            stickerArray.recycle();
            stickerArray = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Detaches the listeners, interrupts any pending save, dismisses the dialog and frees the
     * bitmaps and array.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (okButton != null) {
            okButton.setOnClickListener(null);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }
        if (stickerSwitchButton != null) {
            stickerSwitchButton.setOnClickListener(null);
        }
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        hideProgress();
        releaseResources();
    }

    /**
     * Creates the dialog once and reuses it. It cannot be cancelled, so the user cannot dismiss it
     * while the save runs; if inflation gives null, no dialog is shown.
     */
    private void showProgress() {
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

    /**
     * With no stickers added, confirming behaves exactly like cancel, including the cancel event
     * log. The selection is cleared before capture so the captured view has no item selected.
     */
    private void saveEdit() {
        try {
            if (!stickerView.hasItems()) {
                cancelButton.performClick();
                return;
            }
            stickerView.clearSelection();
            Bitmap result = BitmapUtils.captureView(stickerView);
            if (result != null) {
                saveTask = new SaveStickerTask(result);
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the captured bitmap and recycles it on both completion and cancellation. onPreExecute
     * shows progress on the UI thread, the file is written off the main thread with the "temp_"
     * prefix, and onPostExecute hands over to handleResult.
     */
    private class SaveStickerTask extends AsyncTask<Void, Void, File> {
        private Bitmap bitmap;

        SaveStickerTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected File doInBackground(Void... params) {
            return saveBitmap(params);
        }

        protected File saveBitmap(Void... params) {
            try {
                return ImageSaver.getInstance(getApplicationContext()).saveBitmap(bitmap, "temp_");
            } catch (Exception e) {
                // Cancelling from inside doInBackground makes AsyncTask call onCancelled instead
                // of onPostExecute, which sends a save exception down the failure path.
                cancel(true);
                return null;
            }
        }

        /**
         * A null file from the saver reaches finishWithResult, which treats it as a cancel.
         */
        protected void handleResult(File result) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            hideProgress();
            finishWithResult(result);
        }

        @Override
        protected void onPostExecute(File result) {
            handleResult(result);
        }

        /**
         * Runs after a save exception and also after onDestroy cancels the task. It shows the
         * failure toast, logs the failed event and finishes with RESULT_CANCELED.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (bitmap != null) {
                bitmap.recycle();
            }
            Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
            EventLogger.logEvent(getApplicationContext(), "ei_sticker_failed");
            hideProgress();
            cancelAndFinish();
        }
    }

    public interface StickerSelectListener {
        void onStickerSelected(int position);
    }

    /**
     * Reads stickerArray straight from the activity, so the count drops to 0 once releaseResources
     * has nulled it.
     */
    public class StickerAdapter extends RecyclerView.Adapter {

        private StickerSelectListener listener;

        private void setListener(StickerSelectListener listener) {
            this.listener = listener;
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSticker((StickerViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            if (stickerArray != null) {
                return stickerArray.length();
            }
            return 0;
        }

        public StickerViewHolder inflateViewHolder(ViewGroup container, int viewType) {
            View view = View.inflate(getApplicationContext(), R.layout.sticker_picker_item_layout, null);
            return new StickerViewHolder(view);
        }

        /**
         * Skips positions beyond the array. The click listener captures the bound position, which
         * the activity maps back to a resource ID through the same array.
         */
        public void bindSticker(StickerViewHolder holder, final int position) {
            if (stickerArray.length() <= position) {
                return;
            }
            holder.image.setImageDrawable(stickerArray.getDrawable(position));
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onStickerSelected(position);
                    }
                }
            });
            holder.itemView.setTag(position);
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView image;

            public StickerViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.pic_edit);
            }
        }

    }

}
