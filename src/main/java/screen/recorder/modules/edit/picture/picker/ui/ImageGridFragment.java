/*
 * Shows the device's images folder by folder in a grid and lets the user switch folders from a
 * popup list. If read-storage permission is held, onCreateView starts the loader, and
 * onImageSetsLoaded then fills the grid with the first folder. Choosing a folder in the popup
 * swaps the grid items, updates the button text, records the position in the shared PickerManager
 * and posts a title event on EventBus. When the camera is enabled, the grid has an extra camera
 * cell at position 0, so every image index is shifted by one. Thumbnail taps go to the listener
 * given to setOnItemClickListener.
 */
package screen.recorder.modules.edit.picture.picker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.modules.edit.picture.picker.GlideImageLoader;
import screen.recorder.modules.edit.picture.picker.ImageLoader;
import screen.recorder.modules.edit.picture.picker.PictureUtils;
import screen.recorder.modules.edit.picture.picker.PickerManager;
import screen.recorder.modules.edit.picture.picker.loader.ImageSetCallback;
import screen.recorder.modules.edit.picture.picker.loader.ImageSetLoader;
import screen.recorder.modules.edit.picture.picker.loader.impl.ImageSetLoaderImpl;
import screen.recorder.modules.edit.picture.picker.bean.ImageItem;
import screen.recorder.modules.edit.picture.picker.bean.ImageSet;
import screen.recorder.modules.event.RefreshPicturePickerTitle;
import screen.recorder.utils.PermissionHelper;

public class ImageGridFragment extends Fragment implements ImageSetCallback {
    private Activity activity;
    private GridView gridView;
    private View anchorView;
    private ListPopupWindow popupWindow;
    private Button dirButton;

    private ImageSetLoader imageSetLoader;
    /**
     * Stays null until onImageSetsLoaded receives a non-empty list.
     */
    private List<ImageSet> imageSets;
    private FolderAdapter folderAdapter;
    private ImageGridAdapter imageAdapter;
    /**
     * Edge length in pixels of each square thumbnail, computed once in onCreateView.
     */
    private int itemSize;
    private AdapterView.OnItemClickListener itemClickListener;
    private ImageLoader imageLoader;
    private PickerManager pickerManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        pickerManager = PickerManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_images_grid,null);
        anchorView = root.findViewById(R.id.vv);
        // Three columns, with four 8dp gaps taken from the screen width; for example, a width of
        // 1080 and a dp2px result of 24 give (1080 - 96) / 3 = 328.
        itemSize = (activity.getWindowManager().getDefaultDisplay().getWidth() - PictureUtils.dp2px(activity,8.0F)*4)/3;
        dirButton = (Button) root.findViewById(R.id.btn_dir);
        gridView = (GridView)root.findViewById(R.id.gridview);
        imageLoader = new GlideImageLoader();
        imageSetLoader = new ImageSetLoaderImpl(activity);

        // Loading starts only when the permission is already held; otherwise no adapter is set on
        // the grid here.
        if (PermissionHelper.hasPermissions(getActivity(),new String[]{"android.permission.READ_EXTERNAL_STORAGE"})) {
            imageSetLoader.loadImageSets(this);
        }

        final int width = getResources().getDisplayMetrics().widthPixels;
        final int height = getResources().getDisplayMetrics().heightPixels;

        dirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built on the first click and reused after that.
                if (popupWindow == null) {
                    showFolderPopup(width, height);
                }
                // Dims the activity window while the popup is open; the popup's dismiss listener
                // sets it back to 1.0.
                setWindowAlpha(0.2f);
                // Sets the current list again on every click, because the sets may have loaded
                // after the popup was created.
                folderAdapter.setImageSets(imageSets);
                popupWindow.setAdapter(folderAdapter);
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                } else {
                    popupWindow.show();
                    int index = folderAdapter.getSelectedIndex();
                    // Selects the row before the chosen folder so it shows with one row above it;
                    // for example, index 3 gives setSelection(2), and index 0 stays 0.
                    if (index!=0){
                        index = index - 1;
                    }
                    popupWindow.getListView().setSelection(index);
                }
            }
        });
        // Created before any click can reach the listener above, which reads folderAdapter.
        folderAdapter = new FolderAdapter(activity);
        folderAdapter.setImageSets(imageSets);
        return root;
    }

    // 弹出文件夹
    private void showFolderPopup(int width, int height) {
        popupWindow = new ListPopupWindow(activity);
        popupWindow.setAdapter(folderAdapter);
        popupWindow.setContentWidth(width);
        popupWindow.setWidth(width);
        // Multiplies before dividing so the integer result stays exact; a height of 1920 gives
        // 9600 / 8 = 1200 pixels.
        popupWindow.setHeight(height * 5/8);
        popupWindow.setAnchorView(anchorView);
        popupWindow.setModal(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
            }
        });
        popupWindow.setAnimationStyle(R.style.popupwindow_anim_style);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {

                // Runs the dismissal and folder switch 50 ms after the tap, posted on a Handler
                // bound to the calling thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        popupWindow.dismiss();

                        // The popup row position is used directly as the index into the folder
                        // list and as the stored PickerManager position.
                        ImageSet imageSet = (ImageSet) parent.getAdapter().getItem(position);
                        if (null != imageSet) {
                            folderAdapter.setSelectedIndex(position);
                            pickerManager.setCurrentImageSetPosition(position);
                            imageAdapter.setItems(imageSet.imageItems);
                            // Keeps the button label in step with the folder now shown.
                            dirButton.setText(imageSet.name);

                            // Lets any EventBus subscriber to RefreshPicturePickerTitle show the
                            // chosen folder's name.
                            RefreshPicturePickerTitle event = new RefreshPicturePickerTitle();
                            event.setTitle(imageSet.name);
                            EventBus.getDefault().post(event);
                        }
                        // 滑动到最初始位置
                        gridView.smoothScrollToPosition(0);
                    }
                }, 50);

            }
        });
    }

    /**
     * 是否允许拍照
     */
    private boolean isCameraEnabled() {
        return pickerManager.isShowCamera();
    }

    /**
     * Writes the alpha into the activity window's layout attributes and applies them.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onImageSetsLoaded(List<ImageSet> imageSets) {
        // A null or empty result is ignored, so the earlier list and grid stay as they were.
        if (imageSets != null && imageSets.size() > 0) {
            this.imageSets = imageSets;
            dirButton.setText(imageSets.get(0).name);
            // The grid adapter is created on the first load and only gets new items on later
            // loads.
            if (imageAdapter == null) {
                imageAdapter = new ImageGridAdapter(activity,imageSets.get(0).imageItems);
                gridView.setAdapter(imageAdapter);
            }else {
                imageAdapter.setItems(imageSets.get(0).imageItems);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1431: request code of the camera capture
        if (requestCode == 1431) {
            // An empty path is only logged and the grid is not refreshed.
            if (resultCode == Activity.RESULT_OK) {
                String filePath = pickerManager.getTakeImagePath();
                if (TextUtils.isEmpty(filePath)) {
                    Log.i("picture_edit", "didn't save to your path");
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Backs the folder popup: each row shows a folder's cover, name and image count, and
     * selectedIndex marks the folder currently shown.
     */
    class FolderAdapter extends BaseAdapter {
        public FolderAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            coverSize = this.context.getResources().getDimensionPixelOffset(R.dimen.image_cover_size);
        }
        private Context context;
        private List<ImageSet> imageSets = new ArrayList<>();
        int selectedIndex = 0;
        private LayoutInflater inflater;

        int coverSize;

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public ImageSet getItemAt(int position) {
            return imageSets.get(position);
        }

        /**
         * A non-empty list is stored by reference; null or empty input empties the adapter's own
         * list instead.
         */
        public void setImageSets(List<ImageSet> sets) {
            if (sets!=null && sets.size()>0) {
                this.imageSets = sets;
            }else {
                this.imageSets.clear();
            }
            notifyDataSetChanged();
        }

        public void setSelectedIndex(int index) {
            // Skips the refresh when the selection has not changed.
            if (selectedIndex == index) {
                return;
            }
            selectedIndex = index;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.imageSets.size();
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            FolderViewHolder holder;
            // A new row gets a holder, which stores itself in the view's tag; a recycled row reads
            // the holder back from the tag.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_folder, viewGroup, false);
                holder = new FolderViewHolder(view);
            } else {
                holder = (FolderViewHolder) view.getTag();
            }
            holder.bind(getItemAt(i));
            return view;
        }

        class FolderViewHolder {
            ImageView cover;
            TextView nameView;
            TextView sizeView;

            FolderViewHolder(View view) {
                cover = (ImageView) view.findViewById(R.id.cover);
                nameView = (TextView) view.findViewById(R.id.name);
                sizeView = (TextView) view.findViewById(R.id.size);
                view.setTag(this);
            }

            void bind(ImageSet folder) {
                nameView.setText(folder.name);
                // For example, a folder with 12 items shows "12 " followed by the R.string.piece
                // text.
                sizeView.setText(folder.imageItems.size() + " "
                        + context.getResources().getString(R.string.piece));
                imageLoader.loadImage(cover, folder.cover.path, coverSize);
            }
        }
    }

    /**
     * Feeds the image grid; when the camera is enabled, position 0 is the camera cell and image
     * positions are offset by one.
     */
    class ImageGridAdapter extends BaseAdapter {
        List<ImageItem> items;

        public ImageGridAdapter(Context context, List<ImageItem> items) {
            this.items = items;
            this.context = context;
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
        }

        Context context;

        public ImageItem getItemAt(int position) {
            // With the camera enabled, position 0 returns null and position n maps to items[n -
            // 1]; for example, position 3 reads items.get(2).
            if (isCameraEnabled()) {
                if (position == 0) return null;
                return items.get(position-1);
            }
            return items.get(position);
        }

        public void setItems(List<ImageItem> items) {
            // A null or empty argument keeps the current items, but the grid is still told to
            // refresh.
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            if (items!=null && items.size()>0) {
                this.items = items;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (isCameraEnabled()) {
                // One extra slot for the camera cell.
                return items.size() + 1;
            }
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is the camera cell and type 1 is a thumbnail, so GridView hands back only
            // views of the matching type for reuse.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (isCameraEnabled() && position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        class ImageViewHolder {
            ImageView thumbView;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            int type = getItemViewType(position);
            // The camera cell is inflated fresh on every call instead of reusing the given view.
            if (type == 0) {
                View cameraCell = LayoutInflater.from(context).inflate(R.layout.grid_item_camera, viewGroup, false);
                cameraCell.setTag(null);
                cameraCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Passes this fragment and request code 1431 so the capture result
                            // comes back to onActivityResult here; an IOException is only printed.
                            pickerManager.takePicture(ImageGridFragment.this, 1431);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return cameraCell;
            }

            ImageViewHolder imageViewHolder;

            if (view == null) {

                view = LayoutInflater.from(context).inflate(R.layout.image_grid_item, null);
                imageViewHolder = new ImageViewHolder();
                imageViewHolder.thumbView = (ImageView) view.findViewById(R.id.iv_thumb);
                view.setTag(imageViewHolder);
            }else {
                imageViewHolder = (ImageViewHolder) view.getTag();
            }
            // Forces each thumbnail to an itemSize square.
            ViewGroup.LayoutParams params = imageViewHolder.thumbView.getLayoutParams();
            params.width = params.height = itemSize;
            final View thumb = view.findViewById(R.id.iv_thumb);
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the grid position, which includes the camera offset, as both position
                    // and id, rather than the index into items.
                    itemClickListener.onItemClick(gridView, thumb, position, position);
                }
            });
            // getItemAt is non-null here, because type 1 never falls on the camera slot.
            imageLoader.loadImage(imageViewHolder.thumbView, getItemAt(position).path, itemSize);
            return view;
        }
    }
}
