/*
 * Lets the user draw over one picture and returns the path of the edited copy. onCreate loads and
 * rotates the picture, then initViews wraps it in a GraffitiView and wires the toolbar and the
 * color row; ToolbarClickListener turns button clicks into pen size, pen or eraser, undo, cancel
 * and confirm actions. Confirm calls graffitiView.save, whose onSaveRequested callback starts
 * SaveBitmapTask. That task writes the bitmap through ImageSaver on a pool thread, then either
 * finishes with RESULT_OK and the file path, or cancels editing. sourceBitmap and colorDrawables
 * are shared state, freed by releaseResources when the screen finishes and again in onDestroy.
 */
package screen.recorder.modules.edit.picture.operation.graffiti;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import screen.recorder.R;
import com.makeramen.roundedimageview.RoundedImageView;
import screen.recorder.common.util.EventLogger;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.edit.picture.operation.BitmapUtils;
import screen.recorder.modules.edit.picture.picker.PickerManager;
import screen.recorder.modules.edit.picture.picker.PictureUtils;
import screen.recorder.modules.screen.ImageSaver;
import screen.recorder.utils.AppUtils;

public class GraffitiActivity extends BaseActivity {

	/**
	 * Container whose children are replaced so that the graffiti view is its only child.
	 */
	private LinearLayout pictureLayout;
	/**
	 * The size-four button is kept as a field because it is the button treated as selected before
	 * any size click, matching the starting size of 32.
	 */
	private ImageView cancelButton, okButton, sizeFourButton;
	private TextView graffitiButton, eraserButton;
	private GraffitiView graffitiView;
	private Bitmap sourceBitmap;
	private String picturePath;
	private GraffitiParams params;
	/**
	 * Kept so that onDestroy can cancel a save that is still running.
	 */
	private SaveBitmapTask saveTask;
	private ToolbarClickListener clickListener;
	/**
	 * Obtained by the ColorPickerAdapter constructor and recycled in releaseResources; once it is
	 * null, getItemCount reports 0.
	 */
	private TypedArray colorDrawables;
	/**
	 * Position of the highlighted swatch in the color row; it starts at 0.
	 */
	private int selectedColorIndex = 0;
    private RecyclerView colorPicker;
    /**
     * Created on the first showProgress call and reused after that.
     */
    private Dialog progressDialog;

    /**
	 * Initialize the views and components in this UI.
	 * */
	private void initViews() {

		// One listener instance serves every toolbar button, so its lastSelectedView state carries
		// over from one click to the next.
		clickListener = new ToolbarClickListener();
		pictureLayout = (LinearLayout) findViewById(R.id.iv_picture);
		cancelButton = (ImageView) findViewById(R.id.iv_cancel);
		okButton = (ImageView) findViewById(R.id.iv_ok);
		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		findViewById(R.id.iv_one).setOnClickListener(clickListener);
        findViewById(R.id.iv_two).setOnClickListener(clickListener);
        findViewById(R.id.iv_three).setOnClickListener(clickListener);
        sizeFourButton = (ImageView) findViewById(R.id.iv_four);
        sizeFourButton.setOnClickListener(clickListener);
        findViewById(R.id.iv_five).setOnClickListener(clickListener);
		findViewById(R.id.iv_undo).setOnClickListener(clickListener);
        graffitiButton = (TextView) findViewById(R.id.iv_graffiti);
        graffitiButton.setOnClickListener(clickListener);
        // The graffiti tab starts highlighted, matching the hand pen that onReady selects.
        graffitiButton.setTextColor(getResources().getColor(R.color.primary_color));
        eraserButton = (TextView) findViewById(R.id.tv_eraser);
        eraserButton.setOnClickListener(clickListener);
        // Create the graffiti board.

		try {
			// Needs sourceBitmap and params, which onCreate sets before calling initViews; any
			// exception from building the view is caught below, which shows a toast and finishes.
			graffitiView = new GraffitiView(this, sourceBitmap, params.savePath, params.antiAlias,
					new GraffitiCallback() {

						@Override
						public void onReady() {

							// Reset the size of the pen.
							graffitiView.setPaintSize(params.paintSize > 0 ? params.paintSize : graffitiView.getPaintSize());
							graffitiView.setPen(GraffitiView.Pen.HAND);
							graffitiView.setShape(GraffitiView.Shape.HAND_WRITE);
							graffitiView.setColor(getResources().getColor(R.color.black));
						}

						@Override
						public void onSaveRequested(Bitmap bitmap, Bitmap originalBitmap) {

							// The original bitmap is recycled right away because only the edited
							// bitmap gets saved.
							if (originalBitmap != null) {
								originalBitmap.recycle();
							}
							// The task is stored in a field so onDestroy can cancel it;
							// THREAD_POOL_EXECUTOR runs it on the pool instead of AsyncTask's
							// serial executor.
							saveTask = new SaveBitmapTask(bitmap);
							saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}

						@Override
						public void onPenChanged(GraffitiView.Pen pen, float paintSize, float textSize) {

						}

						@Override
						public void onShapeChanged(GraffitiSelectableItem item, boolean selected) {

						}
					});

            graffitiView.setIsDrawableOutside(false);
			graffitiView.setAmplifierScale(-1.0F);

			pictureLayout.removeAllViews();
			pictureLayout.addView(graffitiView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		} catch (Exception e) {
		    e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

        colorPicker = (RecyclerView) findViewById(R.id.color_picker);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorPicker.setLayoutManager(layoutManager);
        // Entry i of this int array is the color for swatch i of color_picker_array, so both
        // arrays must stay in the same order; a selected index past the end of this array would
        // throw.
        final int[] colors = getResources().getIntArray(R.array.color_picker);
        final ColorPickerAdapter adapter = new ColorPickerAdapter();
        colorPicker.setAdapter(adapter);
        adapter.setOnColorSelectListener(new ColorSelectListener() {
            @Override
            public void onColorSelected(int index) {
                graffitiView.setColor(colors[index]);
            }
        });
	}

	/**
	 * Owns the edited bitmap and recycles it once the save either completes or is cancelled.
	 */
	private class SaveBitmapTask extends AsyncTask<Void, Void, File> {

		private Bitmap bitmap;

		SaveBitmapTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		/**
		 * Any exception cancels the task and returns null, so AsyncTask calls onCancelled on the
		 * UI thread instead of onPostExecute.
		 */
		protected File saveBitmap(Void... args) {
			try {
				return ImageSaver.getInstance(getApplicationContext()).saveBitmap(bitmap, "temp_");
			} catch (Exception e) {
				this.cancel(true);
			}
			return null;
		}

		/**
		 * Frees the bitmap only after it has been written; a null file makes finishWithPicture
		 * fall back to cancelEditing.
		 */
		protected void handleResult(File file) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			hideProgress();
			finishWithPicture(file);
		}

		@Override
		protected File doInBackground(Void... paramsWrapper) {
			return saveBitmap(paramsWrapper);
		}

		@Override
		protected void onPreExecute() {
			showProgress();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (bitmap != null) {
				bitmap.recycle();
			}
			Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
			EventLogger.logEvent(getApplicationContext(), "ei_graffiti_failed");
			hideProgress();
			cancelEditing();
		}

		@Override
		protected void onPostExecute(File file) {
			handleResult(file);
		}
	}

	/**
	 * Finishes current UI with the path of the saved picture as result,
	 * or cancels editing if there is no saved file.
	 * */
	private void finishWithPicture(File file) {

		// A missing file means there is nothing to return, so the screen ends with
		// RESULT_CANCELED.
		if (file == null) {
			cancelEditing();
			return;
		}
		Intent resultIntent = new Intent();
		// Callers read the saved file's absolute path from the "temp_picture_path" extra.
		resultIntent.putExtra("temp_picture_path", file.getAbsolutePath());
		setResult(Activity.RESULT_OK, resultIntent);
		releaseResources();
		EventLogger.logEvent(getApplicationContext(), "ei_graffiti_success");
		finish();
	}

	/**
	 * Load the bitmap specified by the picture path, rotated by its stored degree.
	 * */
	private void loadPicture(String path) {

        // Decode the picture and create the bitmap.
        try {
            // The rotation is read from the file before decoding. When it is nonzero, for example
            // 90, sourceBitmap is replaced with a copy rotated by that many degrees.
            int degree = PictureUtils.readRotation(path);
            sourceBitmap = BitmapUtils.decodeSampledBitmap(path, 0, 0);
            // On a null decode or an exception, this shows a toast and calls finish; onCreate then
            // detects this through isFinishing and stops.
            if (sourceBitmap == null) {
                Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else if (degree != 0) {
                sourceBitmap = PictureUtils.rotateBitmap(sourceBitmap, degree);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
	}

	private void cancelEditing() {
		// An empty Intent goes back with RESULT_CANCELED, so callers get no picture path.
		setResult(Activity.RESULT_CANCELED, new Intent());
		releaseResources();
		finish();
	}

	private void releaseResources() {

		// The isRecycled check and the nulling let this run twice, once on finish and again in
		// onDestroy, without touching freed objects.
		if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}
        if (colorDrawables != null) {
            colorDrawables.recycle();
            colorDrawables = null;
        }
    }

    private void showProgress() {
        // Inflates the circular progress layout into a centered dialog the first time; if
        // inflation returns null, no dialog is shown.
        if (progressDialog == null) {
            View progressView = View.inflate(getApplicationContext(), R.layout.circle_progress_bar_layout, null);
            if (progressView == null) {
                return;
            }
            progressDialog = AppUtils.showCenteredDialog(this, progressView);
            // The dialog cannot be cancelled, so the user cannot dismiss it while the save runs.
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
     * The body is empty, so the back key does nothing; the screen is left only through the cancel
     * or confirm buttons.
     */
    @Override
    public void onBackPressed() {
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.graffiti_activity_layout);
	    Intent intent = getIntent();
	    // With no intent, the first image chosen in the picker is used; otherwise the path comes
	    // from the "picture_path" extra.
	    if (intent == null) {
	        picturePath = PickerManager.getInstance().getSelectedImages().get(0).path;
        } else {
	        picturePath = intent.getStringExtra("picture_path");
        }
		loadPicture(picturePath);
		// loadPicture may already have called finish, so the views must not be built.
		if (isFinishing()) {
			return;
		}
		params = new GraffitiParams();
		params.picturePath = picturePath;
		// 32 matches the size-four button, which the click listener treats as selected at the
		// start.
		params.paintSize = 32;
		initViews();
    }

    /**
     * Detaches the button listeners, cancels any pending save, dismisses the dialog and frees the
     * bitmaps.
     */
    protected void onDestroy() {
        super.onDestroy();
        clickListener = null;
        if (okButton != null) {
            okButton.setOnClickListener(null);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        hideProgress();
        releaseResources();
    }

    private class ToolbarClickListener implements View.OnClickListener {

        /**
         * Set on every click, and true only for the five size buttons, so only those clicks move
         * the selection ring.
         */
        private boolean updateHighlight;
	    private View lastSelectedView;

		@Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.iv_cancel:
                    updateHighlight = false;
                    cancelEditing();
                    EventLogger.logEvent(getApplicationContext(), "ei_graffiti_cancel");
                    break;
                case R.id.iv_ok:
                    updateHighlight = false;
					// Confirming with no drawing acts like cancel through performClick, which also
					// logs the cancel event.
					if (!graffitiView.isModified()) {
						cancelButton.performClick();
						return;
					} else {
						// save leads to onSaveRequested, which starts the save task.
						graffitiView.save();
                        EventLogger.logEvent(getApplicationContext(), "ei_graffiti_confirm");
                    }
                    break;
                case R.id.iv_one:
                    updateHighlight = true;
                    graffitiView.setPaintSize(8.0f);
                    break;
                case R.id.iv_two:
                    updateHighlight = true;
                    graffitiView.setPaintSize(16.0f);
                    break;
                case R.id.iv_three:
                    updateHighlight = true;
                    graffitiView.setPaintSize(24.0f);
                    break;
                case R.id.iv_four:
                    updateHighlight = true;
                    graffitiView.setPaintSize(32.0f);
                    break;
                case R.id.iv_five:
                    updateHighlight = true;
                    graffitiView.setPaintSize(40.0f);
                    break;
                case R.id.iv_graffiti:
                    updateHighlight = false;
                    colorPicker.setVisibility(View.VISIBLE);
                    graffitiButton.setTextColor(getResources().getColor(R.color.primary_color));
                    eraserButton.setTextColor(getResources().getColor(R.color.black));
                    graffitiView.setPen(GraffitiView.Pen.HAND);
                    break;
                case R.id.tv_eraser:
                    updateHighlight = false;
                    colorPicker.setVisibility(View.GONE);
                    graffitiButton.setTextColor(getResources().getColor(R.color.black));
                    eraserButton.setTextColor(getResources().getColor(R.color.primary_color));
                    // Before switching to the eraser, this widens the current size by half a unit,
                    // so a size of 32 becomes 32.5.
                    graffitiView.setPaintSize(graffitiView.getPaintSize() + 0.5f);
                    graffitiView.setPen(GraffitiView.Pen.ERASER);
                    break;
                case R.id.iv_undo:
                    updateHighlight = false;
					// Undo is requested only when the view reports a modification.
					if (graffitiView.isModified()) {
						graffitiView.undo();
					}
                    break;
			}

            // Move the selection ring from the previous pen size button to the clicked one.
            if (updateHighlight) {

                // On the first size click, the ring is assumed to sit on the size-four button,
                // matching the starting size of 32.
                if (lastSelectedView == null) {
                    lastSelectedView = sizeFourButton;
                }
                ((ImageView) lastSelectedView).setImageResource(R.drawable.circular_gray_bg);
                lastSelectedView = view;
                ((ImageView) lastSelectedView).setImageResource(R.drawable.circular_gray_stroke_bg);
            }
		}
	}

    public interface ColorSelectListener {
        void onColorSelected(int index);
    }

    /**
     * Fills the color row from color_picker_array. The constructor stores that array in the outer
     * colorDrawables field, which getItemCount and binding both read.
     */
    public class ColorPickerAdapter extends RecyclerView.Adapter {

        private ColorSelectListener listener;

        public ColorPickerAdapter() {
            colorDrawables = getResources().obtainTypedArray(R.array.color_picker_array);
        }

        private void setOnColorSelectListener(ColorSelectListener listener) {
            this.listener = listener;
        }

        class ColorViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView colorImage;

            public ColorViewHolder(View itemView) {
                super(itemView);
                colorImage = (RoundedImageView) itemView.findViewById(R.id.pic_edit);
            }
        }

        public ColorPickerAdapter.ColorViewHolder createColorViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                                          .inflate(R.layout.color_picker_item_layout, parent, false);
            return new ColorPickerAdapter.ColorViewHolder(itemView);
        }

        public void bindColorViewHolder(final ColorPickerAdapter.ColorViewHolder holder, final int position) {

            // Positions past the end of the drawable array bind nothing.
            if (colorDrawables.length() <= position) {
                return;
            }

            // The selected swatch gets a 4-unit border and is stretched to 1.2 vertically; every
            // other swatch is reset to no border and normal scale.
            if (selectedColorIndex == position) {
                holder.colorImage.setBorderWidth(4.0F);
                holder.colorImage.setScaleX(1.0F);
                holder.colorImage.setScaleY(1.2F);
            } else {
                holder.colorImage.setBorderWidth(0.0F);
                holder.colorImage.setScaleX(1.0F);
                holder.colorImage.setScaleY(1.0F);
            }
            holder.colorImage.setImageDrawable(colorDrawables.getDrawable(position));
            holder.colorImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Stores the new index and rebinds all items so the highlight moves, then
                    // passes the position to the listener, which looks up colors[position].
                    selectedColorIndex = position;
                    ColorPickerAdapter.this.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onColorSelected(position);
                    }
                }
            });
            // Tags the item view with its adapter position.
            holder.itemView.setTag(position);
        }

        public int getItemCount() {
            return colorDrawables == null ? 0 : colorDrawables.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindColorViewHolder((ColorPickerAdapter.ColorViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createColorViewHolder(parent, viewType);
        }
    }
}
