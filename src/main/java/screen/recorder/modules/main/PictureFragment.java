/*
 * Shows saved screenshots in a grid whose header can hold a native ad, and lets the user select,
 * share or delete them. reloadPictures checks storage permission, loads the list from the database
 * on a background task, and hands the result to showPictures. showPictures copies it into the
 * pictures list and the adapter. A long click enters selection mode, and after that each click
 * toggles a Picture's status and its place in selectedPictures. EventBus events ask other screens
 * to show the action view, update counts, request permission or refresh the page. deleteSelected
 * and shareSelected act on selectedPictures, and clearSelection resets every status, the adapter
 * mode and the long-click listener.
 */
package screen.recorder.modules.main;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.ProStatus;
import screen.recorder.dao.database.DaoUtil;
import screen.recorder.dao.entity.Picture;
import screen.recorder.modules.BaseFragment;
import screen.recorder.modules.event.RefreshActionModeView;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.modules.event.RefreshSelectedNumView;
import screen.recorder.modules.event.RequestSDPermission;
import screen.recorder.modules.event.TryToShowPictureAds;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.asynctask.AsyncTaskEx;
import screen.recorder.utils.asynctask.AsyncTaskManager;
import screen.recorder.utils.recommend.RecommendAppInfo;

public class PictureFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private GridViewWithHeaderAndFooter gridView = null;
    private PictureGridAdapter adapter = null;
    private List<Picture> pictures = new ArrayList<>();
    /**
     * Pictures chosen in selection mode; its entries are the same objects that pictures holds, so
     * their status values stay in step. onDestroy sets it to null.
     */
    private List<Picture> selectedPictures = new ArrayList<>();
    private AsyncTaskManager loadTaskManager = null;
    private Dialog deleteDialog;
    private View deleteDialogView;
    private TextView turnOnText;
    private TextView descText;
    private LinearLayout blankTipView;
    /**
     * Read from the arguments in onCreate; while it is null, showPictures ignores every loaded
     * result.
     */
    private MainFragment.CurrentPage currentPage;
    private ViewGroup adContainer;
    private View spaceView;

    /**
     * Set first in onDestroy, so isActivityGone reports true during the teardown that follows it.
     */
    private boolean destroyed = false;
    /**
     * True until the enter animation has played once; hideAdView sets it back so the next ad shown
     * animates again.
     */
    private boolean adAnimationPending = true;

    /**
     * The icon id is stored as the page type, which MainPagerAdapter.getPageType returns. The page
     * goes into the arguments bundle so it survives re-creation of the fragment and can be read
     * back in onCreate.
     */
    public static PictureFragment newInstance(MainFragment.CurrentPage currentPage,
                                              String title, int iconId,
                                              RecommendAppInfo appInfo) {
        PictureFragment fragment = new PictureFragment();
        fragment.setTitle(title);
        fragment.setType(iconId);
        Bundle bundle = new Bundle();
        bundle.putSerializable("current_page", currentPage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() { return R.layout.fragment_picture; }

    /**
     * Places the given ad view only when the user is not pro, the view is non-null, at least one
     * picture is loaded and the header container exists; in every other case it returns without
     * changing anything.
     */
    public void showAdIfReady(View v) {
        if (ProStatus.isPro(activity)) {
            return;
        }

        if (v == null) {
            return;
        }

        if (getPictureCount() <= 0) {
            return;
        }

        if (adContainer != null) {
            showAdView(v);
        }
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        blankTipView = (LinearLayout) rootView.findViewById(R.id.ll_blank_tip);
        descText = (TextView) rootView.findViewById(R.id.tv_desc);
        turnOnText = (TextView) rootView.findViewById(R.id.tv_turn_on);

        turnOnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new RequestSDPermission());
            }
        });

        spaceView = rootView.findViewById(R.id.view_space);
        gridView = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.gv_list);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setNestedScrollingEnabled(gridView, true);
        }

        // The header is inflated without a parent and added as not selectable, so the ad container
        // scrolls with the grid but is never a clickable grid item.
        View header = LayoutInflater.from(activity).inflate(R.layout.picture_header_list, null);
        adContainer = (ViewGroup) header.findViewById(R.id.native_ad_container);
        gridView.addHeaderView(header, null, false);
        adapter = new PictureGridAdapter(activity);
        // The adapter copies the entries at setPictures, so later changes to pictures reach it
        // only through another setPictures call.
        adapter.setPictures(pictures);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        // Without storage permission the grid is hidden and the blank tip with its turn-on button
        // is shown; reloadPictures swaps them back once permission is granted.
        if (!PermissionHelper.hasPermissions(activity.getApplicationContext(), PermissionHelper.PERMISSION_REQUEST_NAMES_SD)) {
            blankTipView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
    }

    private void showPictures(List<Picture> list) {
        if (currentPage == null || adapter == null) {
            return;
        }

        if (list == null) {
            return;
        }

        // Computed before the list is replaced, so an ad request is posted only when the page goes
        // from no pictures to some. For example, going from 0 to 5 posts one request, while going
        // from 5 to 6 posts none.
        boolean needShowAd = pictures.isEmpty() && !list.isEmpty();

        pictures.clear();
        pictures.addAll(list);
        adapter.setPictures(pictures);

        // An empty result reuses the blank tip, but hides the permission button and shows the
        // no-images message instead.
        if (getPictureCount() == 0) {
            blankTipView.setVisibility(View.VISIBLE);
            turnOnText.setVisibility(View.INVISIBLE);
            descText.setText(getString(R.string.blank_image_tip));
        } else {
            blankTipView.setVisibility(View.GONE);
        }

        if (needShowAd) {
            EventBus.getDefault().post(new TryToShowPictureAds());
        }
    }

    public void reloadPictures() {
        if (activity == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        // When permission is missing, the tip is shown and the method stops before any database
        // access.
        if (!PermissionHelper.hasPermissions(activity.getApplicationContext(), PermissionHelper.PERMISSION_REQUEST_NAMES_SD)) {
            if (gridView != null
                    && gridView.getVisibility() == View.VISIBLE) {
                gridView.setVisibility(View.GONE);
            }

            if (blankTipView != null
                    && blankTipView.getVisibility() != View.VISIBLE) {
                blankTipView.setVisibility(View.VISIBLE);
            }

            return;
        }

        if (gridView != null
                && gridView.getVisibility() != View.VISIBLE) {
            gridView.setVisibility(View.VISIBLE);
        }

        if (blankTipView != null
                && blankTipView.getVisibility() != View.GONE) {
            blankTipView.setVisibility(View.GONE);
        }

        // The manager is created once and then reused; onDestroy cancels all its tasks and sets it
        // back to null.
        if (loadTaskManager == null) {
            loadTaskManager = new AsyncTaskManager();
        }

        AsyncTaskEx<Void, Void, List<Picture>> loadTask = new AsyncTaskEx<Void, Void, List<Picture>>() {

            @Override
            public List<Picture> doInBackground(Void... params) {
                return loadPictures();
            }

            @Override
            public void onPostExecute(List<Picture> result) {
                super.onPostExecute(result);

                if (result == null) {
                    return;
                }

                // Runs after the background load; showPictures returns early if onDestroy has
                // already cleared the adapter.
                showPictures(result);
            }

        };
        loadTaskManager.execute(loadTask);
    }

    /**
     * Runs on the background thread and copies the stored list into a new ArrayList, which is then
     * handed to showPictures.
     */
    private List<Picture> loadPictures() {
        List<Picture> loadPictures = new ArrayList<>();
        List<Picture> storedPictures = DaoUtil.getPictureList(getContext());
        loadPictures.addAll(storedPictures);

        return loadPictures;
    }

    /**
     * Opens the confirmation only when something is selected and otherwise shows a toast; the
     * analytics event is logged in both cases.
     */
    public void deleteSelected() {
        if (selectedPictures != null && selectedPictures.size() != 0) {
            showDeleteConfirm();
        } else {
            String warning = activity.getResources().getString(R.string.delete_picture_no_selected_tip);
            Toast.makeText(activity.getApplicationContext(),
                    warning,
                    Toast.LENGTH_SHORT).show();
        }

        EventLogger.logEvent(activity, "screenshot_tool_delete_click");
    }

    /**
     * Follows the same pattern as deleteSelected and uses the same no-selection message resource.
     */
    public void shareSelected() {
        if (selectedPictures != null && selectedPictures.size() != 0) {
            shareImages(selectedPictures);
        } else {
            String warning = activity.getResources().getString(R.string.delete_picture_no_selected_tip);
            Toast.makeText(activity.getApplicationContext(),
                    warning,
                    Toast.LENGTH_SHORT).show();
        }

        EventLogger.logEvent(activity, "screenshot_tool_share_click");
    }

    /**
     * When storage permission is missing, it requests permission instead of showing the dialog.
     */
    private void showDeleteConfirm() {
        if (!PermissionHelper.hasPermissions(activity, PermissionHelper.PERMISSION_REQUEST_NAMES_SD)) {
            EventBus.getDefault().post(new RequestSDPermission());
            return;
        }

        // The dialog view and the dialog are built once and kept in fields, and later calls reuse
        // them.
        if (deleteDialogView == null) {
            deleteDialogView = View.inflate(getContext(), R.layout.delete_confirm_dialog, null);
        }

        if (deleteDialogView == null) {
            return;
        }

        if (deleteDialog == null) {
            deleteDialog = AppUtils.createDialog(activity, deleteDialogView);
            AppUtils.setupDialog(activity.getApplicationContext(), deleteDialog);
        }

        TextView tvDesc = (TextView) deleteDialogView.findViewById(R.id.tv_desc);
        tvDesc.setText(activity.getApplicationContext().getString(R.string.delete_picture_tip));

        // Both listeners are set again on every show, and each replaces the previous one, so
        // handlers never stack up.
        deleteDialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel discards the selection and leaves selection mode without deleting
                // anything.
                if (selectedPictures != null) {
                    selectedPictures.clear();
                }
                EventBus.getDefault().post(new RefreshMainPicturePage());
                deleteDialog.dismiss();
                clearSelection();
            }
        });

        deleteDialogView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes each selected file by its path, then posts a page refresh event before
                // leaving selection mode.
                if (selectedPictures != null && selectedPictures.size() > 0) {
                    for (int i = 0; i < selectedPictures.size(); i++) {
                        AppUtils.deleteImage(activity.getApplicationContext(),
                                selectedPictures.get(i).path);
                    }
                }
                EventBus.getDefault().post(new RefreshMainPicturePage());
                clearSelection();
                deleteDialog.dismiss();
            }
        });

        deleteDialog.show();
    }

    /**
     * Leaves selection mode: it hides the action view through an event, sets every picture back to
     * status 0 and the adapter to mode 0, and empties selectedPictures. It redraws the grid only
     * while the activity is still around.
     */
    public void clearSelection() {
        RefreshActionModeView event = new RefreshActionModeView();
        event.setVisibility(View.GONE);
        EventBus.getDefault().post(event);

        if (pictures != null && pictures.size() > 0) {
            for (int i = 0, size = pictures.size(); i < size; i++) {
                Picture item = pictures.get(i);
                item.status = 0;
            }
        }
        if (adapter != null) {
            adapter.setMode(0);
        }
        if (!selectedPictures.isEmpty()) {
            selectedPictures.clear();
        }

        if (adapter != null && !isActivityGone()) {
            adapter.notifyDataSetChanged();
        }

        // onItemLongClick removes the long-click listener when it enters selection mode;
        // registering it again here lets a later long click start selection once more.
        if (gridView != null) {
            gridView.setOnItemLongClickListener(null);
            gridView.setOnItemLongClickListener(this);
        }
    }

    /**
     * Builds one ACTION_SEND_MULTIPLE intent holding a URI for each picture whose path is
     * non-empty and whose file exists. Other pictures are skipped without notice, so the shared
     * list can be shorter than the selection, or even empty.
     */
    private void shareImages(List<Picture> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        if (activity == null) {
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType("image/*");
        ArrayList<Uri> imageUris = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            Picture picture = list.get(i);
            if (picture != null
                    && picture.path != null
                    && !picture.path.equals("")) {
                File file = new File(picture.path);
                if (file != null && file.exists()) {
                    Uri u;
                    // From Android N onward a file URI cannot be passed to another app, so the
                    // image is inserted into the media store and that content URI is used. If this
                    // throws, a FileProvider URI under this app's authority is used instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            u = Uri.parse(MediaStore.Images.Media.insertImage(activity.getApplicationContext().getContentResolver(), file.getAbsolutePath(), file.getName(), null));
                        } catch (Exception ex) {
                            u = FileProvider.getUriForFile(activity.getApplicationContext(),
                                    "screen.recorder.fileProvider",
                                    file);
                        }
                    } else {
                        u = Uri.fromFile(file);
                    }
                    imageUris.add(u);
                }
            }
        }

        // Grants the receiving app read access to the content URIs in the stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        // Both intents need FLAG_ACTIVITY_NEW_TASK because the chooser is started from the
        // application context. setFlags on the chooser replaces any flags it already had.
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooser = Intent.createChooser(share, activity.getApplicationContext().getString(R.string.share));
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplicationContext().startActivity(chooser);
    }

    /**
     * True once the activity is missing or finishing, or once this fragment's onDestroy has begun.
     */
    private boolean isActivityGone() {
        return activity == null || activity.isFinishing() || destroyed;
    }

    public int getPictureCount() {
        if (pictures == null) {
            return 0;
        } else {
            return pictures.size();
        }
    }

    /**
     * Detaches the ad view from any previous parent before adding it, because addView throws if
     * the view still has a parent. It then shows the spacer; any exception in this sequence is
     * printed and swallowed.
     */
    private void showAdView(View adView) {
        try {
            if (adContainer == null || adView == null) {
                return;
            }

            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }

            adContainer.removeAllViews();
            adContainer.addView(adView);
            spaceView.setVisibility(View.VISIBLE);

            // refresh current item after insert new ad
            adapter.notifyDataSetChanged();

            // add some delay and then play enter animation
            adContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adContainer.setVisibility(View.VISIBLE);
                    playAdAnimation();
                }
            }, 100);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The delayed runnable can fire after the fragment has gone, so isActivityGone is checked here
     * before the animation is loaded.
     */
    private void playAdAnimation() {
        if (adContainer == null
                || adContainer.getVisibility() != View.VISIBLE
                || isActivityGone()
                || !adAnimationPending) {
            return;
        }

        // play animation only once until the ad is hidden again
        adAnimationPending = false;

        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.ads_enter_right);
        adContainer.clearAnimation();
        adContainer.startAnimation(anim);
    }

    /**
     * Empties and hides the container and spacer, and re-arms adAnimationPending so the next call
     * to showAdView animates again.
     */
    public void hideAdView() {
        if (adContainer != null) {
            adAnimationPending = true;
            adContainer.removeAllViews();
            adContainer.setVisibility(View.INVISIBLE);
            spaceView.setVisibility(View.GONE);

            // refresh current item after remove ads
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            currentPage = (MainFragment.CurrentPage) args
                    .getSerializable("current_page");
        }
    }

    /**
     * Order matters here. destroyed is set first, so clearSelection skips its redraw, and pending
     * loads are cancelled through the manager. clearSelection also runs while pictures and
     * selectedPictures still exist; only after that are both lists and the adapter dropped.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();

        if (loadTaskManager != null) {
            loadTaskManager.cancelAll(true);
            loadTaskManager = null;
        }
        clearSelection();
        if (gridView != null) {
            gridView.setOnItemClickListener(null);
            gridView.setMultiChoiceModeListener(null);
        }
        if (pictures != null) {
            pictures.clear();
            pictures = null;
        }
        if (selectedPictures != null) {
            selectedPictures.clear();
            selectedPictures = null;
        }
        adapter = null;
        if (turnOnText != null) {
            turnOnText.setOnClickListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPageEnd in onPause, so analytics measures the time spent on this page.
        MobclickAgent.onPageStart("PictureFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PictureFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Without storage permission it asks for permission and ignores the click.
        if (!PermissionHelper.hasPermissions(activity, PermissionHelper.PERMISSION_REQUEST_NAMES_SD)) {
            EventBus.getDefault().post(new RequestSDPermission());
            return;
        }

        try {
            // Any exception in the switch, such as an index outside the list, is printed and the
            // click is dropped.
            Picture item = (Picture) adapter.getItem(position);
            // mode 0: normal list, mode 1: selection mode
            switch (adapter.getMode()) {
                case 0: {
                    // In normal mode a null item shows an error toast, and items typed "ad" are
                    // ignored.
                    if (item == null) {
                        Toast.makeText(activity.getApplicationContext(),
                                getString(R.string.select_save_path_error),
                                Toast.LENGTH_SHORT).show();
                        break;
                    }

                    if (item.type.equals("ad")) {
                        break;
                    }

                    // A picture whose file still exists opens in PicturePreviewActivity, with the
                    // Picture passed as an extra. A missing file shows a toast and reloads the
                    // list from the database.
                    File pictureFile = new File(item.path);
                    if (pictureFile != null && pictureFile.exists()) {
                        Intent intent = new Intent(activity, PicturePreviewActivity.class);
                        intent.putExtra("picture", item);
                        startActivity(intent);
                    } else {
                        Toast.makeText(activity,
                                R.string.video_not_exist,
                                Toast.LENGTH_SHORT).show();
                        reloadPictures();
                    }
                    break;
                }
                case 1: {
                    if (item == null) {
                        break;
                    }
                    if (!item.type.equals("ad")) {
                        // Acts as a toggle: status 2 becomes 1 and the picture leaves
                        // selectedPictures, while any other status becomes 2 and the picture is
                        // added once. For example, a picture at status 1 tapped twice goes 1, 2,
                        // 1.
                        boolean itemChecked = item.status != 2;
                        if (itemChecked) {
                            item.status = 2;
                            if (!selectedPictures.contains(item)) {
                                selectedPictures.add(item);
                            }
                        } else {
                            item.status = 1;
                            if (selectedPictures.contains(item)) {
                                selectedPictures.remove(item);
                            }
                        }
                        // Keeps the fragment's list entry at this position in step with the status
                        // just set on the adapter item.
                        pictures.get(position).status = item.status;
                    }

                    adapter.notifyDataSetChanged();

                    // Posts the total and the selected counts, so listeners can show, for example,
                    // 2 of 7 selected.
                    int allCount = getPictureCount();
                    int selectedCount = selectedPictures.size();
                    RefreshSelectedNumView refreshSelectedNumEvent = new RefreshSelectedNumView();
                    refreshSelectedNumEvent.setAllNum(allCount);
                    refreshSelectedNumEvent.setSelectNum(selectedCount);
                    EventBus.getDefault().post(refreshSelectedNumEvent);
                    break;
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enters selection mode from normal mode. The pressed picture becomes the only selected one
     * (status 2) and every other picture becomes selectable (status 1). The adapter then switches
     * to mode 1, and events show the action view with a count of 1 of N. In mode 1 the long click
     * is ignored.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent,
                                   View view, int position, long id) {
        if (!PermissionHelper.hasPermissions(activity, PermissionHelper.PERMISSION_REQUEST_NAMES_SD)) {
            EventBus.getDefault().post(new RequestSDPermission());
            return false;
        }

        if (adapter != null) {
            if (pictures == null) {
                return false;
            }

            if (adapter.getMode() == 1) {
                return false;
            }

            for (int i = 0; i < pictures.size(); i++) {
                if (i == position) {
                    pictures.get(position).status = 2;

                    if (selectedPictures == null) {
                        selectedPictures = new ArrayList<>();
                    }
                    selectedPictures.clear();
                    selectedPictures.add(pictures.get(position));
                } else {
                    pictures.get(i).status = 1;
                }
            }
            adapter.setMode(1);
            adapter.notifyDataSetChanged();

            RefreshActionModeView refreshActionModeView = new RefreshActionModeView();
            refreshActionModeView.setVisibility(View.VISIBLE);
            EventBus.getDefault().post(refreshActionModeView);

            int allCount = getPictureCount();
            int selectedCount = selectedPictures != null ? selectedPictures.size() : 0;
            RefreshSelectedNumView refreshSelectedNumEvent = new RefreshSelectedNumView();
            refreshSelectedNumEvent.setAllNum(allCount);
            refreshSelectedNumEvent.setSelectNum(selectedCount);
            EventBus.getDefault().post(refreshSelectedNumEvent);

            // Removing the listener blocks further long clicks until clearSelection registers it
            // again.
            gridView.setOnItemLongClickListener(null);
        }
        // Returns false in every case, so the long click is never reported as consumed.
        return false;
    }

}
