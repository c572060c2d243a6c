/*
 * Lets the user lay styled text over one picture and returns the edited image as a temporary file.
 * onCreate takes the path from the launching intent and builds the color and font pickers.
 * loadPicture then decodes and rotates the bitmap and wraps it in an AddTextView that holds the
 * text items. Tapping add, or an existing item, opens a reused input dialog that creates or
 * rewrites an item with the picked color and font; picker taps also restyle the selected item.
 * Confirm captures the view and saves it on a background task that sets RESULT_OK with the file
 * path, while cancel or a failed save sets RESULT_CANCELED and finishes.
 */
package screen.recorder.modules.edit.picture.operation.addtext;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import com.makeramen.roundedimageview.RoundedImageView;
import screen.recorder.common.util.EventLogger;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.edit.picture.operation.BitmapUtils;
import screen.recorder.modules.edit.picture.picker.PickerManager;
import screen.recorder.modules.edit.picture.picker.PictureUtils;
import screen.recorder.modules.screen.ImageSaver;
import screen.recorder.utils.AppUtils;

public class AddTextActivity extends BaseActivity implements View.OnClickListener {
    private TextView addTextView;
    private ImageView confirmButton;
    private ImageView cancelButton;
    private LinearLayout pictureContainer;

    /**
     * Source image path, taken from the "picture_path" extra or, with no intent, from the first
     * image in the picker selection.
     */
    private String picturePath;

    /**
     * Decoded and rotated source bitmap that backs editView; it is recycled in recycleResources
     * just before the activity finishes.
     */
    private Bitmap pictureBitmap;

    private SaveBitmapTask saveTask;
    private Dialog progressDialog;
    private Dialog addTextDialog;

    private View addTextLayout;

    /**
     * Stays null until the posted runnable in loadPicture has run, which is why the picker
     * listeners test it before restyling.
     */
    private AddTextView editView;

    private TextItemFactory textFactory;

    private RecyclerView colorPicker;
    private RecyclerView fontPicker;

    /**
     * Color value from the int array R.array.color_picker that is applied to new text items and to
     * the selected item.
     */
    private int selectedColor;
    /**
     * Swatch drawables; the ColorAdapter constructor obtains them and recycleResources releases
     * them.
     */
    private TypedArray colorArray;

    /**
     * Shared with the adapters: each adapter's bindHolder reads it to draw the highlight, and a
     * tap writes it before the adapter refreshes.
     */
    private int selectedColorIndex = 0;
    private int selectedFontIndex = 0;

    /**
     * Font key passed to text items; null means the default typeface at index 0.
     */
    private String fontName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addtext_activity_layout);
        Intent intent = getIntent();
        // Falls back to the picker's first selected image only when there is no intent; an intent
        // without the extra leaves the path null.
        if (intent == null) {
            picturePath = PickerManager.getInstance().getSelectedImages().get(0).path;
        } else {
            picturePath = intent.getStringExtra("picture_path");
        }
        this.textFactory = new TextItemFactory(this);
        initViews();
        loadPicture(picturePath);
    }

    private void initViews() {
        this.addTextView = (TextView) findViewById(R.id.tv_add);
        this.confirmButton = (ImageView) findViewById(R.id.iv_ok);
        this.cancelButton = (ImageView) findViewById(R.id.iv_cancel);
        this.pictureContainer = (LinearLayout) findViewById(R.id.iv_picture);
        this.addTextView.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The list order is the index order that the font listener's switch maps to names, so
        // adding or moving a font means changing both places.
        final Typeface type0 = Typeface.DEFAULT;
        final Typeface type1 = Typeface.createFromAsset(getAssets(), "fonts/pacifico.ttf");
        final Typeface type2 = Typeface.createFromAsset(getAssets(), "fonts/inglobal.ttf");
        final Typeface type3 = Typeface.createFromAsset(getAssets(), "fonts/bubblerone.ttf");
        final Typeface type4 = Typeface.createFromAsset(getAssets(), "fonts/caviardreams.ttf");
        final Typeface type5 = Typeface.createFromAsset(getAssets(), "fonts/bernardomoda.ttf");
        final Typeface type6 = Typeface.createFromAsset(getAssets(), "fonts/windsong.ttf");
        final List<Typeface> typeFaceList = new ArrayList<>();
        typeFaceList.add(type0);
        typeFaceList.add(type1);
        typeFaceList.add(type2);
        typeFaceList.add(type3);
        typeFaceList.add(type4);
        typeFaceList.add(type5);
        typeFaceList.add(type6);

        this.colorPicker = (RecyclerView) findViewById(R.id.color_picker);
        LinearLayoutManager colorLayoutManager = new LinearLayoutManager(this);
        colorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorPicker.setLayoutManager(colorLayoutManager);
        final int[] colorValues = getResources().getIntArray(R.array.color_picker);

        // Default color before any tap; it matches swatch 0, which is also highlighted by default
        // through selectedColorIndex.
        selectedColor = colorValues[0];

        ColorAdapter adapter = new ColorAdapter();
        colorPicker.setAdapter(adapter);
        // The swatch index from the drawable array is used to index colorValues, so both resource
        // arrays must list colors in the same order, and colorValues must hold at least as many
        // entries as there are drawables.
        adapter.setListener(new OnIndexSelectedListener() {
            @Override
            public void onIndexSelected(int i) {
                selectedColorIndex = i;
                selectedColor = colorValues[i];

                if (editView != null && editView.hasSelection()) {
                    editView.updateSelectedText(selectedColor, fontName);
                }
            }
        });

        this.fontPicker = (RecyclerView) findViewById(R.id.font_type_picker);
        LinearLayoutManager fontLayoutManager = new LinearLayoutManager(this);
        fontLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        fontPicker.setLayoutManager(fontLayoutManager);

        FontAdapter fontAdapter = new FontAdapter(typeFaceList);
        fontPicker.setAdapter(fontAdapter);
        fontAdapter.setListener(new OnIndexSelectedListener() {
            @Override
            public void onIndexSelected(int i) {
                selectedFontIndex = i;
                // An index outside 0..6 matches no case and keeps the previous fontName.
                switch (i) {
                    case 0: {
                        fontName = null;
                        break;
                    }
                    case 1: {
                        fontName = "pacifico";
                        break;
                    }
                    case 2: {
                        fontName = "inglobal";
                        break;
                    }
                    case 3: {
                        fontName = "bubblerone";
                        break;
                    }
                    case 4: {
                        fontName = "caviardreams";
                        break;
                    }
                    case 5: {
                        fontName = "bernardomoda";
                        break;
                    }
                    case 6: {
                        fontName = "windsong";
                        break;
                    }
                }

                if (editView != null && editView.hasSelection()) {
                    editView.updateSelectedText(selectedColor, fontName);
                }
            }
        });
    }

    /**
     * Swallows the back key, so the screen is left only through the confirm or cancel buttons.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Each recognised button runs its action first and then logs its analytics event; unknown ids
     * log nothing.
     */
    @Override
    public void onClick(View v) {
        String event = null;
        switch (v.getId()) {
            case R.id.tv_add:
                showTextInputDialog(null);
                event = "ei_addtext_addtext";
                break;
            case R.id.iv_ok:
                startSave();
                event = "ei_addtext_confirm";
                break;
            case R.id.iv_cancel:
                cancelEdit();
                event = "ei_addtext_cancel";
                break;
            default:
                break;
        }

        if (event != null) {
            EventLogger.logEvent(getApplicationContext(), event);
        }
    }

    /**
     * Captures the text-covered view and saves it in the background. If editView is still null, or
     * the capture throws, the catch shows a failure toast and the activity stays open.
     */
    private void startSave() {
        try {
            // With no text items there is nothing to save, so the cancel button's click path runs
            // instead, which also logs the cancel event.
            if (!editView.hasItems()) {
                cancelButton.performClick();
                return;
            }
            // Drops the current selection before capture, so the captured bitmap shows the
            // unselected state.
            editView.clearSelection();
            Bitmap resultBitmap = BitmapUtils.captureView(editView);
            if (resultBitmap != null) {
                saveTask = new SaveBitmapTask(resultBitmap);
                // Runs on the thread pool, so the save does not wait behind other AsyncTasks on
                // the default serial executor.
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the non-cancelable progress dialog once and reuses it on later calls.
     */
    private void showProgress() {
        if (progressDialog == null) {
            final View progress = View.inflate(getApplicationContext(), R.layout.circle_progress_bar_layout, null);
            if (progress == null) {
                return;
            }
            progressDialog = AppUtils.showCenteredDialog(this, progress);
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cancelling the save task makes AsyncTask call onCancelled instead of onPostExecute; both
     * dialogs are dismissed so they do not outlive the window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (editView != null) {
            editView = null;
        }
        if (addTextView != null) {
            addTextView.setOnClickListener(null);
        }
        if (confirmButton != null) {
            confirmButton.setOnClickListener(null);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        hideProgress();
        if (addTextDialog != null) {
            addTextDialog.dismiss();
        }
    }

    /**
     * A null file means the save produced nothing and is treated as a cancel; otherwise the
     * absolute path goes back under "temp_picture_path".
     */
    private void returnResult(File result) {
        if (result == null) {
            cancelEdit();
        } else {
            Intent intent = new Intent();
            intent.putExtra("temp_picture_path", result.getAbsolutePath());
            setResult(RESULT_OK, intent);
            EventLogger.logEvent(getApplicationContext(), "ei_addtext_success");
            recycleResources();
            finish();
        }
    }

    /**
     * Both catches show the failure toast and finish, so the user never sees an empty editor.
     */
    private void loadPicture(final String path) {
        try {
            // Posting defers the decode until the container has been attached and laid out, since
            // the container is handed to the decode step.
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

                        // The EXIF-style rotation is applied after decoding, so the bitmap's width
                        // and height below are the rotated ones.
                        if (rotation != 0) {
                            pictureBitmap = PictureUtils.rotateBitmap(pictureBitmap, rotation);
                        }

                        editView = new AddTextView(AddTextActivity.this, pictureBitmap);
                        // The editor is sized to the decoded bitmap, so item coordinates are in
                        // bitmap pixels as laid out.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pictureBitmap.getWidth(), pictureBitmap.getHeight());
                        editView.setLayoutParams(lp);
                        pictureContainer.addView(editView);
                        // Allows several text items at once; tapping an existing item reopens the
                        // dialog to edit that item.
                        editView.setMultiAdd(true);
                        editView.setOnListener(new AddTextView.OnTextClickListener() {
                            @Override
                            public void onTextClick(TextItem textItem) {
                                showTextInputDialog(textItem);
                            }
                        });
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
     * With currentItem null the dialog adds a new item; otherwise it rewrites that item's text and
     * keeps its color and font.
     */
    private void showTextInputDialog(final TextItem currentItem) {
        // The layout and the dialog are inflated once and reused, while the click listeners are
        // reset on every call so they capture the current currentItem.
        if (addTextLayout == null) {
            addTextLayout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_addtext, null);
        }
        if (addTextLayout == null) {
            return;
        }

        if (addTextDialog == null) {
            addTextDialog = AppUtils.showCenteredDialog(this, addTextLayout);
        } else {
            addTextDialog.setContentView(addTextLayout);
        }

        AppUtils.applyDialogLayout(this, addTextDialog);
        addTextDialog.show();

        final EditText editText = ((EditText) addTextLayout.findViewById(R.id.et_edit));
        // The field starts blank on every open, even when editing, so the old text is not
        // prefilled.
        editText.setText("");
        addTextLayout.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String text = editText.getText().toString().trim();
                    // Input is trimmed first, so text made only of whitespace is refused with the
                    // empty tip and the dialog stays open.
                    if (TextUtils.isEmpty(text)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.empty_tip), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    AppUtils.hideSoftInput(editText);

                    if (currentItem != null) {
                        currentItem.setText(text);
                        currentItem.update();
                        editView.invalidate();
                    } else {
                        // gravity 5 places the new text in the center of the view
                        TextItem item = textFactory.createTextItem(text, editView, 5, 150, 100);
                        if (item != null) {
                            item.setColor(selectedColor);
                            item.setFontName(fontName);
                            item.update();
                            editView.addItem(item);
                        }
                    }

                    EventLogger.logEvent(getApplicationContext(), "ei_addtext_addtext_ok");
                    addTextDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        addTextLayout.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent(getApplicationContext(), "ei_addtext_addtext_cancel");
                AppUtils.hideSoftInput(editText);
                addTextDialog.dismiss();
            }
        });
        editText.requestFocus();
        // The keyboard request is delayed by 100 ms so it runs after the dialog's show and focus
        // request have been processed.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.showSoftInput(editText);
            }
        }, 100);
    }

    /**
     * Also the path for an empty edit and for a failed save, so every exit without a result frees
     * the bitmap and the swatch array.
     */
    private void cancelEdit() {
        setResult(RESULT_CANCELED, new Intent());
        recycleResources();
        finish();
    }

    /**
     * Each reference is nulled after recycling, so a second call is a no-op.
     */
    private void recycleResources() {
        if (pictureBitmap != null && !pictureBitmap.isRecycled()) {
            pictureBitmap.recycle();
            pictureBitmap = null;
        }

        if(colorArray != null){
            colorArray.recycle();
            colorArray = null;
        }
    }

    /**
     * Owns the captured bitmap; it recycles it on both the success path and the cancel path once
     * saving is over.
     */
    private class SaveBitmapTask extends AsyncTask<Void, Void, File> {
        private Bitmap bitmap;

        SaveBitmapTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        /**
         * Reached when saveBitmap throws and cancels itself, or when onDestroy cancels the task;
         * it reports failure and exits as a cancel.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (bitmap != null) {
                bitmap.recycle();
            }
            Toast.makeText(getApplicationContext(), R.string.picture_edit_failed, Toast.LENGTH_SHORT).show();
            EventLogger.logEvent(getApplicationContext(), "ei_addtext_failed");
            hideProgress();
            cancelEdit();
        }

        @Override
        protected void onPostExecute(File result) {
            handleResult(result);
        }

        @Override
        protected File doInBackground(Void... params) {
            return saveBitmap(params);
        }

        /**
         * A thrown exception cancels the task and returns null; because the task is then
         * cancelled, onCancelled runs rather than handleResult.
         */
        protected File saveBitmap(Void... params) {
            File file = null;
            try {
                ImageSaver saver = ImageSaver.getInstance(getApplicationContext());
                file = saver.saveBitmap(bitmap, "temp_");
            } catch (Exception e) {
                cancel(true);
            }
            return file;
        }

        /**
         * The captured bitmap is recycled before the result is returned, since the saved file now
         * holds the image.
         */
        protected void handleResult(File result) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            hideProgress();
            returnResult(result);
        }
    }

    public interface OnIndexSelectedListener {
        void onIndexSelected(int index);
    }

    /**
     * Each tap marks the swatch as selected, redraws the whole list to move the highlight, then
     * reports the index to the activity.
     */
    public class ColorAdapter extends RecyclerView.Adapter {
        private OnIndexSelectedListener listener;

        /**
         * Stores the TypedArray in the activity's field rather than the adapter's, so
         * recycleResources can release it.
         */
        public ColorAdapter() {
            colorArray = getResources().obtainTypedArray
                    (R.array.color_picker_array);
        }

        class ColorViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView swatch;

            public ColorViewHolder(View itemView) {
                super(itemView);
                swatch = (RoundedImageView) itemView.findViewById(R.id.pic_edit);
            }
        }

        private void setListener(OnIndexSelectedListener l) {
            listener = l;
        }

        public ColorViewHolder createHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.color_picker_item_layout, parent,
                            false);
            return new ColorViewHolder(view);
        }

        public void bindHolder(ColorViewHolder holder, final int position) {
            // Positions beyond the drawable array are skipped and leave the holder as it was.
            if (colorArray.length() <= position) {
                return;
            }

            // The selected swatch gets a 4-pixel border and is stretched to 1.2 times its height;
            // the others reset both values, because holders are reused.
            if (selectedColorIndex == position) {
                holder.swatch.setBorderWidth(4.0f);
                holder.swatch.setScaleX(1); // 设置他的宽度为1
                holder.swatch.setScaleY((float) 1.2); // 设置他的高度为1.2倍
            } else {
                holder.swatch.setBorderWidth(0.0f);
                holder.swatch.setScaleX(1); // 设置他的宽度为1
                holder.swatch.setScaleY(1.0f); // 设置他的高度为1
            }

            holder.swatch.setImageDrawable(colorArray.getDrawable(position));

            holder.swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedColorIndex = position;
                    // A full refresh is needed because both the old and the new swatch change
                    // their border.
                    ColorAdapter.this.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onIndexSelected(position);
                    }
                }
            });

            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return colorArray == null ? 0 : colorArray.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ColorViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    class FontViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        View divider;

        public FontViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.tv_type);
            divider = itemView.findViewById(R.id.view);
        }
    }

    /**
     * Works the same way as the color list: it shows each typeface on its own label, highlights
     * the selected index in the primary color and reports taps.
     */
    public class FontAdapter extends RecyclerView.Adapter {
        private OnIndexSelectedListener listener;
        private  List<Typeface> fonts;

        public FontAdapter(List<Typeface> typeFaceList) {
            fonts = typeFaceList;
        }

        private void setListener(OnIndexSelectedListener l) {
            listener = l;
        }

        public FontViewHolder createHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.font_picker_item_layout, parent,
                            false);
            return new FontViewHolder(view);
        }

        public void bindHolder(FontViewHolder holder, final int position) {

            final Typeface typeface = fonts.get(position);

            if (selectedFontIndex == position) {
                holder.label.setTextColor(getResources().getColor(R.color.primary_color));
            } else {
                holder.label.setTextColor(getResources().getColor(R.color.black));
            }

            holder.label.setTypeface(typeface);

            // The divider is hidden only after the last font, so it separates neighbours without a
            // trailing line.
            if (position == fonts.size() -1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedFontIndex = position;
                    FontAdapter.this.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onIndexSelected(position);
                    }
                }
            });
            holder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return fonts == null ? 0 : fonts.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((FontViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
