/*
 * Shows a swipeable, full-screen gallery of stored pictures, opening on the picture passed in the
 * launch intent under "picture". onCreate checks that extra and the storage permission. initViews
 * then wires the buttons and the ViewPager and starts LoadPicturesTask, which queries the picture
 * list off the main thread and hands it to PicturePagerAdapter. The field picture is the target of
 * the share, rename, delete, info and edit actions, and it is re-read from the pager's current
 * page before every click and on every page change. A tap toggles the top and bottom bars, which
 * then hide themselves through a shared static handler. Rename and delete post a
 * RefreshMainPicturePage event on the EventBus so other screens can reload.
 */
package screen.recorder.modules.main;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.common.util.EventLogger;
import screen.recorder.dao.database.DaoUtil;
import screen.recorder.dao.StorageUtils;
import screen.recorder.dao.entity.Picture;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.edit.picture.picker.PickerManager;
import screen.recorder.modules.edit.picture.picker.bean.ImageItem;
import screen.recorder.modules.edit.picture.picker.ui.ImageEditActivity;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;

public class PicturePreviewActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;

    private TextView shareButton;
    private TextView editButton;
    private TextView renameButton;
    private TextView deleteButton;

    private TextView titleView;
    private ImageView menuButton;
    private ViewGroup bottomLayout;
    private ViewGroup topLayout;
    private PicturePagerAdapter adapter;
    private ViewPager viewPager;
    /**
     * Starts as the intent's picture, then is replaced by updateCurrentPicture. After that point
     * it is never null, because a missing page is replaced by an empty Picture.
     */
    private Picture picture;
    /**
     * Touch-down coordinates, compared on ACTION_MOVE to tell a tap from a swipe.
     */
    private float downX;
    private float downY;

    /**
     * A single Dialog is shared by the rename, delete and info dialogs, which swap its content
     * view, so only one of them can be open at a time. Each content view is inflated once and then
     * reused.
     */
    private Dialog dialog;
    private View renameDialogView;
    private View deleteDialogView;
    private View infoDialogView;

    /**
     * Set once the finger moves more than 10 px on either axis after ACTION_DOWN, so ACTION_UP
     * treats the gesture as a swipe and leaves the bars alone.
     */
    private boolean scrolled;
    /**
     * Stays true from onCreate until the first load result is applied. That first result positions
     * the pager on the launched picture, and later results keep the current page.
     */
    private boolean pendingInitialPosition = false;
    /**
     * Static, so it is shared by every instance of this activity. The
     * removeCallbacksAndMessages(null) call in onDestroy clears everything queued on it.
     */
    private static Handler handler = new Handler();

    /**
     * If the current index has no picture, for example before the first load when getCount is 0
     * and getPicture(0) returns null, an empty Picture is used so the actions never dereference
     * null.
     */
    private void updateCurrentPicture() {
        if (viewPager == null) {
            return;
        }
        if (adapter == null) {
            return;
        }
        int curr = viewPager.getCurrentItem();
        picture = adapter.getPicture(curr);
        if (picture == null) {
            picture = new Picture();
        }
    }

    private void showControls() {
        bottomLayout.setVisibility(View.VISIBLE);
        topLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Uses INVISIBLE rather than GONE, and the touch handler checks for INVISIBLE specifically
     * when deciding to show the bars again.
     */
    private void hideControls() {
        bottomLayout.setVisibility(View.INVISIBLE);
        topLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The picture reaches the editor through the PickerManager singleton rather than through the
     * intent. Clearing the selection first makes it the only selected item, at index 0.
     */
    private void editPicture() {
        ImageItem item = new ImageItem(picture.path, picture.displayName, picture.dateAdded);
        PickerManager pm = PickerManager.getInstance();
        pm.clearSelection();
        pm.addSelectedItem(0, item);
        Intent intent = new Intent(this, ImageEditActivity.class);
        startActivity(intent);
        EventLogger.logEvent(getApplicationContext(), "image_imageview_edit");
    }

    protected Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * This is the first of two stages. It fires 2 s after resetAutoHide and, if the bars are still
     * visible, schedules hideRunnable 2 s later, so the bars vanish about 4 s after the last
     * reset.
     */
    protected Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (bottomLayout.getVisibility() == View.VISIBLE) {
                handler.postDelayed(hideRunnable, 2000L);
            }
        }
    };

    /**
     * Cancels both stages first, so a timer started earlier cannot hide bars that were just shown.
     * The timer restarts only while the bars are visible.
     */
    private void resetAutoHide() {
        if (handler == null) {
            return;
        }
        handler.removeCallbacks(autoHideRunnable);
        handler.removeCallbacks(hideRunnable);

        if (bottomLayout.getVisibility() == View.VISIBLE) {
            handler.postDelayed(autoHideRunnable, 2000L);
        }
    }

    private void showRenameDialog() {
        if (renameDialogView == null) {
            renameDialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_rename, null);
        }
        if (renameDialogView == null) {
            return;
        }
        if (dialog == null) {
            dialog = AppUtils.createDialog(this, renameDialogView);
        } else {
            dialog.setContentView(renameDialogView);
        }
        AppUtils.setupDialog(this, dialog);
        dialog.show();

        final EditText editText = (EditText) renameDialogView.findViewById(R.id.et_edit);

        TextView titleText = (TextView) renameDialogView.findViewById(R.id.tv_title);

        titleText.setText(R.string.picture_enter_title);
        // The field is cleared and the current name is shown as a hint, so an untouched field
        // still displays the old name.
        editText.setText("");
        editText.setHint(picture.displayName);

        renameDialogView.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String value = editText.getText().toString().trim();

                // The value is trimmed first, so input made only of spaces is rejected here as
                // well.
                if (TextUtils.isEmpty(value)) {
                    me.drakeet.support.toast.ToastCompat.makeText(getApplicationContext(), getString(R.string.empty_tip), Toast.LENGTH_SHORT).show();
                    return;
                }

                AppUtils.hideKeyboard(editText);
                // Updates the title, the in-memory picture and the database row whose url column
                // equals picture.path. The pager is not reloaded here; the refresh event goes to
                // other listeners.
                titleView.setText(value);
                picture.displayName = value;
                ContentValues contentValues = new ContentValues();
                contentValues.put("display_name", value);
                DaoUtil.update(getApplicationContext(), "Picture", contentValues,
                        "url=?", new String[] { String.valueOf(picture.path) });
                EventLogger.logEvent(getApplicationContext(), "screenshot_preview_edit_confirm");
                postRefreshEvent();
                dialog.dismiss();
            }
        });

        renameDialogView.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(editText);
                dialog.dismiss();
            }
        });

        editText.requestFocus();
        // Delayed 100 ms so the keyboard request runs after the dialog has been shown and the
        // field has focus.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.showKeyboard(editText);
            }
        }, 100);
    }

    private void showDeleteDialog() {
        // Without the storage permission only a toast is shown, and no dialog opens.
        if (!PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
            me.drakeet.support.toast.ToastCompat.makeText(this, getString(R.string.permission_prompt_explain_sd_edit), Toast.LENGTH_SHORT).show();
            return;
        }
        if (deleteDialogView == null) {
            deleteDialogView = LayoutInflater.from(this).inflate(R.layout.delete_confirm_dialog, null);
        }
        if (deleteDialogView == null) {
            return;
        }

        if (dialog == null) {
            dialog = AppUtils.createDialog(this, deleteDialogView);
        } else {
            dialog.setContentView(deleteDialogView);
        }
        AppUtils.setupDialog(this, dialog);
        dialog.show();

        TextView desc = (TextView) deleteDialogView.findViewById(R.id.tv_desc);
        desc.setText(R.string.dialog_delete_pic);

        deleteDialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the file, notifies listeners and finishes the activity instead of
                // reloading the pager.
                AppUtils.deletePicture(PicturePreviewActivity.this, picture.path);
                dialog.dismiss();
                postRefreshEvent();
                EventLogger.logEvent(getApplicationContext(), "screenshot_preview_delete_confirm");
                finish();
            }
        });

        deleteDialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Unlike the other two dialogs, all texts here are bound before show(). The size comes from
     * the picture record, while the resolution text uses the default display's height and width,
     * in that order.
     */
    private void showInfoDialog() {
        if (infoDialogView == null) {
            infoDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_image, null);
        }

        if (infoDialogView == null) {
            return;
        }
        if (dialog == null) {
            dialog = AppUtils.createDialog(this, infoDialogView);
        } else {
            dialog.setContentView(infoDialogView);
        }
        AppUtils.setupDialog(this, dialog);

        TextView location = (TextView) infoDialogView.findViewById(R.id.tv_location);
        location.setText("Location:" + picture.path);
        TextView resolution = (TextView) infoDialogView.findViewById(R.id.tv_resolution);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        resolution.setText("Resolution:" + height + "*" + width);
        TextView size = (TextView) infoDialogView.findViewById(R.id.tv_image_size);
        size.setText("Size:" + StorageUtils.formatSize(picture.size));
        infoDialogView.findViewById(R.id.iv_image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void postRefreshEvent() {
        EventBus.getDefault().post(new RefreshMainPicturePage());
    }

    /**
     * Finishes at once if the extra is missing, its path is empty, or the storage permission is
     * lacking; the rest of the class relies on these checks. pendingInitialPosition must be set
     * before initViews, because initViews starts the load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_edit);
        Intent intent = getIntent();
        if (intent != null) {
            picture = intent.getParcelableExtra("picture");
        }
        if (picture == null || TextUtils.isEmpty(picture.path) ||
                !PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
            finish();
            return;
        }
        pendingInitialPosition = true;
        initViews();
        resetAutoHide();
    }

    @Override
    protected void onDestroy() {
        // Pending auto-hide runnables are removed so they cannot touch views after destruction.
        // Listeners are detached and the shared dialog is dismissed.
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(autoHideRunnable);
            handler.removeCallbacks(hideRunnable);
            handler.removeCallbacksAndMessages(null);
        }
        if (viewPager != null) {
            viewPager.setOnTouchListener(null);
            viewPager.setOnPageChangeListener(null);
        }
        if (backButton != null) {
            backButton.setOnClickListener(null);
        }
        if (shareButton != null) {
            shareButton.setOnClickListener(null);
        }
        if (renameButton != null) {
            renameButton.setOnClickListener(null);
        }
        if (titleView != null) {
            titleView.setOnClickListener(null);
        }
        if (deleteButton != null) {
            deleteButton.setOnClickListener(null);
        }
        if (menuButton != null) {
            menuButton.setOnClickListener(null);
        }
        if (editButton != null) {
            editButton.setOnClickListener(null);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reuses the existing pager, so viewPager must already exist from a successful onCreate.
        // pendingInitialPosition is not set here, so the reload takes the reorder path: with [A,
        // B, C] on page 0 and new picture C, the list becomes [C, A, B] and page 0 shows C.
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null) {
            picture = intent.getParcelableExtra("picture");
        }

        if (viewPager == null
                || picture == null || TextUtils.isEmpty(picture.path)
                || !PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
            finish();
            return;
        }
        titleView.setText(picture.displayName);
        loadPictures();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Each call makes a new task on the shared thread pool. Overlapping loads can run in parallel,
     * and whichever finishes last decides the adapter contents.
     */
    private void loadPictures() {
        LoadPicturesTask loadPicturesTask = new LoadPicturesTask();
        loadPicturesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void initViews() {
        shareButton = (TextView) findViewById(R.id.pic_share);
        deleteButton = (TextView) findViewById(R.id.pic_delete);
        editButton = (TextView) findViewById(R.id.pic_edit);
        renameButton = (TextView) findViewById(R.id.pic_rename);
        backButton = (ImageView) findViewById(R.id.pic_iv_back);
        menuButton = (ImageView) findViewById(R.id.pic_menu);
        titleView = (TextView) findViewById(R.id.pic_title);
        bottomLayout = (ViewGroup) findViewById(R.id.layout_bottom);
        topLayout = (ViewGroup) findViewById(R.id.layout_top);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        renameButton.setOnClickListener(this);
        titleView.setText(picture.displayName);
        deleteButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.vp_gallery_vp);
        adapter = new PicturePagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateCurrentPicture();
                titleView.setText(picture.displayName);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Returns false so the ViewPager still receives every event and can swipe; this listener
        // only watches taps.
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        scrolled = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        // a tap without movement toggles the controls
                        if (!scrolled) {
                            if(bottomLayout.getVisibility() == View.INVISIBLE){
                                showControls();
                            } else {
                                hideControls();
                            }
                            resetAutoHide();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move counts as scrolling once either axis differs from the down point
                        // by more than 10 px.
                        if ((downY - event.getY() > 10)
                                || (downY - event.getY() < -10)
                                || (downX - event.getX() > 10)
                                || (downX - event.getX() < -10)) {
                            scrolled = true;
                        }
                        break;
                }
                return false;
            }
        });
        loadPictures();
    }

    @Override
    public void onClick(View v) {
        // Refreshed first so every action applies to the page currently visible. Back and edit
        // return early: back logs before finishing, and edit logs inside editPicture.
        updateCurrentPicture();
        Context appContext =getApplicationContext();
        String clickId = null;
        switch (v.getId()) {
            case R.id.pic_iv_back:
                EventLogger.logEvent(appContext, "screenshot_preview_back");
                finish();
                return;
            case R.id.pic_share:
                AppUtils.sharePicture(this, picture.path);
                clickId = "screenshot_preview_share_click";
                break;
            case R.id.pic_delete:
                showDeleteDialog();
                clickId = "screenshot_preview_delete_click";
                break;
            case R.id.pic_rename:
                showRenameDialog();
                clickId = "screenshot_preview_edit_click";
                break;
            case R.id.pic_menu:
                showInfoDialog();
                clickId = "screenshot_preview_info";
                break;
            case R.id.pic_edit:
                editPicture();
                return;
        }
        if(!TextUtils.isEmpty(clickId)) {
            EventLogger.logEvent(appContext, clickId);
        }
    }

    /**
     * Each page is a view holding one picture, loaded with Glide. The list is owned by the adapter
     * and replaced as a whole through setPictures.
     */
    class PicturePagerAdapter extends PagerAdapter {
        private List<Picture> pictures = new ArrayList<>();

        public PicturePagerAdapter() {

        }

        /**
         * How many upcoming getItemPosition calls should report POSITION_NONE. It is set to the
         * item count in notifyDataSetChanged. With 10 pictures, every page the pager currently
         * holds is destroyed and rebuilt. Leftover counts are overwritten on the next change.
         */
        private int pendingRefreshes = 0;

        // Forces existing pages to be recreated after the data set changed
        @Override
        public int getItemPosition(Object object) {
            if (pendingRefreshes > 0) {
                pendingRefreshes--;
                return POSITION_NONE;
            }
            // The default PagerAdapter answer is POSITION_UNCHANGED, which would keep showing
            // stale pages.
            return super.getItemPosition(object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public int getCount() {
            if (pictures == null) {
                return 0;
            }
            return pictures.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = LayoutInflater.from(PicturePreviewActivity.this.getApplicationContext())
                    .inflate(R.layout.picture_gallery_item_layout, container, false);
            ImageView thumb = (ImageView) itemView.findViewById(R.id.thumb);
            // Any exception thrown while building or starting the Glide load is swallowed, so the
            // page is still added, just without an image.
            try {
                RequestOptions options = new RequestOptions();
                options.fitCenter();
                options.placeholder(R.mipmap.default_theme);
                options.error(R.drawable.default_img);
                Glide.with(PicturePreviewActivity.this)
                        .load(pictures.get(position).path).apply(options).into(thumb);
            } catch (Exception e) {
            }
            container.addView(itemView);
            return itemView;
        }

        public Picture getPicture(int pos) {
            // Returns null for any position at or past the end. updateCurrentPicture relies on
            // this.
            if (pictures == null || pictures.size() <= pos) {
                return null;
            }
            return pictures.get(pos);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public void setPictures(List<Picture> pictures) {
            // A null list is ignored and the previous pictures stay. Otherwise the elements are
            // copied into the adapter's own list, so later changes to the caller's list do not
            // reach the adapter.
            if (pictures == null) {
                return;
            }
            this.pictures.clear();
            this.pictures.addAll(pictures);
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            // The counter must be set before super runs, because super triggers the
            // getItemPosition calls that consume it.
            pendingRefreshes = getCount();
            super.notifyDataSetChanged();
        }
    }

    /**
     * The query runs in doInBackground on a worker thread; the result is applied in onPostExecute
     * on the main thread.
     */
    private class LoadPicturesTask extends AsyncTask<Void, Integer, List<Picture>> {

        public LoadPicturesTask() {
            super();
        }

        protected List<Picture> doInBackground(Void... params) {
            return queryPictures(params);
        }

        @Override
        protected void onPreExecute() {
        }

        protected List<Picture> queryPictures(Void... params) {
            return DaoUtil.getPictureList(getApplicationContext());
        }

        @Override
        protected void onPostExecute(List<Picture> pictureList) {
            applyPictures(pictureList);
        }

        protected void applyPictures(List<Picture> pictureList) {
            // The result is dropped if it is null or if the views are not set up yet.
            if (pictureList == null) {
                return;
            }
            if (adapter == null) {
                return;
            }
            if (viewPager == null) {
                return;
            }
            if (picture != null) {
                if (pendingInitialPosition) {
                    pendingInitialPosition = false;
                    // First load: the launched picture is found by path, and the index falls back
                    // to 0 if it is absent. With [A, B, C] and launched B, the position is 1. The
                    // adapter is filled before setCurrentItem so that the target page exists.
                    int position = 0;
                    for (Picture p : pictureList) {
                        if (TextUtils.equals(p.path, picture.path)) {
                            position = pictureList.indexOf(p);
                            break;
                        }
                    }
                    adapter.setPictures(pictureList);
                    viewPager.setCurrentItem(position);
                    return;
                }
                if (viewPager != null && !pendingInitialPosition) {
                    // Later loads: the held picture is moved, in place in pictureList, to the
                    // current page index, so the page under the user still shows it after the
                    // adapter is refilled.
                    for (Picture p : pictureList) {
                        if (TextUtils.equals(p.path, picture.path)) {
                            pictureList.remove(p);
                            pictureList.add(viewPager.getCurrentItem(), p);
                            break;
                        }
                    }
                    adapter.setPictures(pictureList);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
