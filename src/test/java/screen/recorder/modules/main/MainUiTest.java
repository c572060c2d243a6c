/*
 * Exercises the app's main screens with Robolectric. The screens are the splash routing to the
 * guide, the main screen and the billing offer; the overlay guide; the main activity's tabs,
 * storage permission handling and one-time offer; the video list and rate dialog; the player; the
 * picture grid with selection, share and delete; and the picture preview with rename. setUp grants
 * storage, denies overlay drawing and empties the Video and Picture tables. The helpers then write
 * three-byte files and insert matching rows so that each screen has data. The grid test registers
 * this object on EventBus to collect RefreshSelectedNumView events, and tearDown unregisters it.
 */
package screen.recorder.modules.main;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import in.srain.cube.views.GridViewWithHeaderAndFooter;
import screen.recorder.R;
import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.common.firebase.push.PushData;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.dao.database.DaoUtil;
import screen.recorder.dao.entity.Picture;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.event.RefreshSelectedNumView;
import screen.recorder.modules.player.PlayerManager;
import screen.recorder.modules.player.SCCustomVideoPlayer;
import screen.recorder.modules.service.ScreenRecordService;
import screen.recorder.sdk.edit.VideoEditActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainUiTest {
    private Application app;
    /**
     * Holds the RefreshSelectedNumView events posted while this object is registered; the last
     * entry is the newest count.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Overlay drawing starts denied, so the splash keeps routing to the guide and the main
        // screen shows only the notification guide page unless a test grants it.
        ShadowSettings.setCanDrawOverlays(false);
        // the database helper is a static singleton that outlives each test's app
        DaoUtil.delete(app, "Video", null, null);
        DaoUtil.delete(app, "Picture", null, null);
    }

    @After
    public void tearDown() {
        // Only the grid test registers, so the check avoids unregistering a subscriber that was
        // never added.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onEvent(RefreshSelectedNumView event) {
        events.add(event);
    }

    // ---- helpers ----

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 250 checks 20 ms apart, about 5 seconds, then one last idle and an assertion, so a
        // condition that is never met fails with a message instead of hanging.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.call());
    }

    /** The started activity of the given class, looked up among all started ones (which it consumes). */
    private static Intent started(Activity from, Class<?> target) {
        Intent intent;
        Intent found = null;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && target.getName().equals(intent.getComponent().getClassName())) {
                // A later match overwrites an earlier one, so the most recently dequeued start of
                // that class is returned.
                found = intent;
            }
        }
        return found;
    }

    private File file(String name) throws Exception {
        File f = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Three bytes, so every file is non-empty and matches the size 3 stored on its row.
            out.write(new byte[]{1, 2, 3});
        }
        return f;
    }

    private Video video(long id, String name) throws Exception {
        Video v = new Video();
        v.id = id;
        v.path = file(name + ".mp4").getAbsolutePath();
        v.name = name;
        // 65000 ms is one minute and five seconds, which the player shows as 01:05.
        v.duration = 65000;
        v.size = 3;
        DaoUtil.insert(app, v);
        return v;
    }

    private Picture picture(long id, String name) throws Exception {
        Picture p = new Picture();
        p.id = id;
        p.path = file(name + ".png").getAbsolutePath();
        p.displayName = name;
        p.size = 3;
        DaoUtil.insert(app, p);
        return p;
    }

    private static String daysAgo(int days) {
        // The L suffix keeps days * 86400000 in long arithmetic; for 7 days, 604800000 ms is
        // subtracted from now and the result is formatted as a yyyy-MM-dd date in the US locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    // ---- job 1: start path ----

    @Test
    public void splashOpensGuideOnFirstRunThenMainWithPushAndOffer() {
        // Only onCreate is run; on the first run the splash starts the guide, finishes, and stores
        // false for pref_app_start_first_time.
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertNotNull(started(first, GuideActivity.class));
        assertTrue(first.isFinishing());
        assertEquals(false, PrefUtils.get(app, "pref_app_start_first_time", true));

        // With overlay granted and the first run over, the second launch goes to the main screen
        // and also starts the billing offer.
        ShadowSettings.setCanDrawOverlays(true);
        Intent launch = new Intent(app, SplashActivity.class)
                .putExtra(PushData.KEY_ACTION, "open").putExtra(PushData.KEY_TITLE, "hello");
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class, launch).create().get();
        List<Intent> all = new ArrayList<>();
        for (Intent i; (i = shadowOf(second).getNextStartedActivity()) != null; ) {
            // Inserting each intent at index 0 reverses the order the queue hands them out in;
            // after that, the main screen sits at 0 and the offer at 1.
            all.add(0, i);
        }
        Intent main = all.get(0);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The default of true makes a missing launch_sub extra fail the check.
        assertFalse(main.getBooleanExtra("launch_sub", true));
        // The push action and title given to the splash reach the main screen inside a PushData
        // parcel.
        PushData push = main.getParcelableExtra("push_data");
        assertEquals("open", push.action);
        assertEquals("hello", push.title);
        Intent offer = all.get(1);
        assertEquals(BillingActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("app_guide", offer.getStringExtra("extra_from"));
    }

    @Test
    public void guideComesBackWhileOverlayMissingUnlessTipTurnedOff() {
        PrefUtils.put(app, "pref_app_start_first_time", false);
        // The first run is marked done but overlay is still denied, so the splash goes back to the
        // guide.
        SplashActivity noOverlay = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertNotNull(started(noOverlay, GuideActivity.class));

        // Once pref_cb_draw_tip is set, the guide is skipped and the splash goes to the main
        // screen.
        PrefUtils.put(app, "pref_cb_draw_tip", true);
        SplashActivity tipOff = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertNotNull(started(tipOff, MainActivity.class));
    }

    // ---- job 2: guide ----

    @Test
    public void guideSavesTipChoiceAndLeadsToMainEitherWay() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ((CheckBox) guide.findViewById(R.id.cb_not_tip)).setChecked(true);
        // Ticking the box writes the preference at once, before the guide is left.
        assertEquals(true, PrefUtils.get(app, "pref_cb_draw_tip", false));

        guide.findViewById(R.id.tv_draw).performClick();
        // The overlay settings screen is started for a result, so its cancellation can be fed back
        // through receiveResult.
        Intent settings = shadowOf(guide).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        shadowOf(guide).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(guide.getString(R.string.guide_refuse_draw), ShadowToast.getTextOfLatestToast());
        Intent main = started(guide, MainActivity.class);
        // The two ways out are told apart by launch_by: 0 after the refused overlay, 1 from the
        // notification button below.
        assertEquals(0, main.getIntExtra("launch_by", -1));
        assertTrue(guide.isFinishing());

        GuideActivity other = Robolectric.buildActivity(GuideActivity.class).setup().get();
        other.findViewById(R.id.tv_notification).performClick();
        Intent notificationOnly = started(other, MainActivity.class);
        assertEquals(1, notificationOnly.getIntExtra("launch_by", -1));
        // The notification path also sets pref_app_start_first_time on the intent it starts.
        assertTrue(notificationOnly.getBooleanExtra("pref_app_start_first_time", false));
    }

    // ---- job 3: main screen ----

    @Test
    public void mainShowsFourTabsProIconGuideAndStartsService() throws Exception {
        // This flag makes the main screen show the what's-new dialog on this start; the cleared
        // pref_show_update_summary checked below shows it is marked as seen.
        PrefUtils.put(app, "VersionChecker_show_whats_new", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // Four tabs: index 2 is titled Tools, and index 3 is the one that selected_setting reaches
        // below.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Tools", pager.getAdapter().getPageTitle(2).toString());
        assertNotNull(((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon());
        // The first started service must be the recording service.
        assertEquals(ScreenRecordService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // what's new from the release.log asset, once
        TextView notes = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_desc);
        assertTrue(notes.getText().toString().contains("Record the screen"));
        assertEquals(false, PrefUtils.get(app, "pref_show_update_summary", true));
        // overlay not granted: only the notification guide page, so no dots
        ViewPager guidePager = (ViewPager) main.findViewById(R.id.viewPager);
        assertEquals(1, guidePager.getAdapter().getCount());
        assertEquals(false, PrefUtils.get(app, "pref_guide_float", true));

        // A new intent with selected_setting moves the tab pager to index 3, the last tab.
        main.onNewIntent(new Intent(app, MainActivity.class).putExtra("selected_setting", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void mainAsksForStorageAndShowsDialogOnceDenied() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // With storage denied, the main screen asks for it under request code 6, and the answers
        // below are sent back under the same code.
        assertEquals(6, request.requestCode);
        int[] denied = new int[request.requestedPermissions.length];
        // The result array has one entry per requested permission, all denied.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // a plain denial may be asked again; only a denial for good sends the user to settings
        for (String perm : request.requestedPermissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
        }
        // While a rationale may still be shown, the denial leaves pref_sd_key false.
        main.onRequestPermissionsResult(6, request.requestedPermissions, denied);
        assertEquals(false, PrefUtils.get(app, "pref_sd_key", false));
        for (String perm : request.requestedPermissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm, false);
        }
        // With no rationale the denial counts as final, and pref_sd_key becomes true.
        main.onRequestPermissionsResult(6, request.requestedPermissions, denied);
        assertEquals(true, PrefUtils.get(app, "pref_sd_key", false));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With pref_sd_key set, a new main screen shows the dialog, and its tv_on button opens the
        // app details settings.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_on).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(again).getNextStartedActivity().getAction());
    }

    @Test
    public void launchSubOffersBillingOnlyOnce() {
        Intent launch = new Intent(app, MainActivity.class).putExtra("launch_sub", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // started() consumes the queue here, so the null below can only come from a second offer
        // being started.
        assertNotNull(started(main, BillingActivity.class));
        // the billing screen closed, then purchases are reported again
        main.onBillingFinished(1);
        main.onPurchasesUpdated(new ArrayList<Purchase>());
        // After the billing screen closes and purchases are reported again, no second offer
        // starts.
        assertNull(started(main, BillingActivity.class));
    }

    // ---- job 4: video list ----

    private VideoListFragment videoPage(FragmentActivity host) {
        VideoListFragment page = VideoListFragment.newInstance(MainFragment.CurrentPage.VIDEO_PAGE, "Videos", R.drawable.bottom_video, null);
        // commitNow adds the fragment at once, so its view exists when the page is returned.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    @Test
    public void videoListOpensPlayerAndDropsMissingFile() throws Exception {
        final Video kept = video(1, "kept");
        final Video gone = video(2, "gone");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final VideoListFragment page = videoPage(host);
        waitUntil(() -> page.getVideoCount() == 2);
        final ListView list = (ListView) page.getView().findViewById(R.id.list_video_view);
        assertEquals(4, list.getCount()); // two rows, the ad row after the first, the course footer

        // Position 2 is the row after the ad row; gone, listed first at 0, leaves kept at 2.
        list.performItemClick(null, 2, 2);
        Intent play = started(host, VideoPlayActivity.class);
        assertEquals(kept.path, ((Video) play.getParcelableExtra("video")).path);

        new File(gone.path).delete();
        // Once its file is deleted, clicking gone's row shows the not-exist toast, and the page
        // then drops that video, leaving one.
        list.performItemClick(null, 0, 0);
        assertEquals(host.getString(R.string.video_not_exist), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> page.getVideoCount() == 1);
    }

    @Test
    public void rateDialogShowsOnDaysOneThreeAndSevenOnward() {
        int[] days = {0, 1, 2, 3, 4, 6, 7, 9};
        // Paired with days: 0, 2, 4 and 6 days ago give no dialog, while 1, 3, 7 and 9 give one.
        boolean[] shown = {false, true, false, true, false, false, true, true};
        for (int i = 0; i < days.length; i++) {
            PrefUtils.put(app, "pref_guide_rate_dialog_date", daysAgo(days[i]));
            // All three tip flags are set back to true each round, so a dialog shown in an earlier
            // round cannot hold back a later one.
            PrefUtils.put(app, "pref_is_show_rate_dialog_tip1", true);
            PrefUtils.put(app, "pref_is_show_rate_dialog_tip2", true);
            PrefUtils.put(app, "pref_is_show_rate_dialog_tip3", true);
            // Resetting clears the latest dialog, so a null after building the page means this
            // round showed none.
            ShadowDialog.reset();
            videoPage(Robolectric.buildActivity(FragmentActivity.class).setup().get());
            assertEquals("day " + days[i], shown[i], ShadowDialog.getLatestDialog() != null);
        }
    }

    // ---- job 5: player ----

    @Test
    public void playerListsOthersDeletesAndPlaysNext() throws Exception {
        video(1, "older");
        Video current = video(2, "newer");
        Intent intent = new Intent(app, VideoPlayActivity.class).putExtra("video", current);
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        ListView list = (ListView) player.findViewById(R.id.vp_list);
        assertEquals(2, list.getCount()); // header plus the other video
        assertEquals("newer", ((TextView) player.findViewById(R.id.vp_video_name)).getText().toString());
        assertEquals("01:05", ((TextView) player.findViewById(R.id.vp_video_duration)).getText().toString());
        SCCustomVideoPlayer view = (SCCustomVideoPlayer) player.findViewById(R.id.jc_video);
        // Clicking the thumbnail makes this view the current player, set to the current video's
        // path.
        view.thumbImageView.performClick();
        assertSame(view, PlayerManager.getCurrentPlayer());
        assertEquals(current.path, view.url);

        player.findViewById(R.id.vp_video_delete).performClick();
        // Confirming the delete removes the file and its row; the player then moves to the other
        // video and the list drops to one entry.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertFalse(new File(current.path).exists());
        assertEquals(1, DaoUtil.getVideoList(app).size());
        assertEquals("older", ((TextView) player.findViewById(R.id.vp_video_name)).getText().toString());
        assertEquals(1, list.getCount());

        // Editing starts VideoEditActivity and finishes the player.
        player.findViewById(R.id.iv_edit).performClick();
        assertNotNull(started(player, VideoEditActivity.class));
        assertTrue(player.isFinishing());
    }

    // ---- job 6: picture grid ----

    @Test
    public void pictureGridSelectsPastHeaderSharesAndDeletes() throws Exception {
        picture(1, "first");
        Picture second = picture(2, "second");
        // Registration comes before the page is built, so every count event the page posts is
        // collected.
        EventBus.getDefault().register(this);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final PictureFragment page = PictureFragment.newInstance(MainFragment.CurrentPage.PICTURE_PAGE, "Pictures", R.drawable.bottom_image, null);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        page.reloadPictures();
        waitUntil(() -> page.getPictureCount() == 2);

        // Sharing with nothing selected only shows a tip toast.
        page.shareSelected();
        assertEquals(host.getString(R.string.delete_picture_no_selected_tip), ShadowToast.getTextOfLatestToast());

        GridViewWithHeaderAndFooter grid = (GridViewWithHeaderAndFooter) page.getView().findViewById(R.id.gv_list);
        // Grid positions count header cells first: header views times columns, so with one header
        // and 3 columns the first picture would be at position 3.
        int header = grid.getHeaderViewCount() * grid.getNumColumns();
        // newest first: grid item 0 is "second"
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, header, 0);
        RefreshSelectedNumView count = (RefreshSelectedNumView) events.get(events.size() - 1);
        assertEquals(1, count.getSelectNum());
        assertEquals(2, count.getAllNum());

        page.shareSelected();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Sharing wraps an ACTION_SEND_MULTIPLE intent in a chooser; the inner intent carries one
        // stream Uri for the single selected picture.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());

        page.deleteSelected();
        // Delete asks for confirmation first; ok removes the selected picture's file, which is
        // second's.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertFalse(new File(second.path).exists());
    }

    // ---- job 7: picture preview ----

    @Test
    public void previewStartsOnGivenPictureAndRenames() throws Exception {
        picture(1, "first");
        Picture second = picture(2, "second");
        picture(3, "third");
        Intent intent = new Intent(app, PicturePreviewActivity.class).putExtra("picture", second);
        PicturePreviewActivity preview = Robolectric.buildActivity(PicturePreviewActivity.class, intent).setup().get();
        final ViewPager pager = (ViewPager) preview.findViewById(R.id.vp_gallery_vp);
        waitUntil(() -> pager.getAdapter().getCount() == 3);
        // The pager opens on index 1, the position of the passed picture among the three.
        assertEquals(1, pager.getCurrentItem());

        preview.findViewById(R.id.pic_rename).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_edit)).setText("  ");
        dialog.findViewById(R.id.confirm).performClick();
        // A name made only of spaces is treated as empty and refused with the empty tip, and the
        // dialog stays usable for the next try.
        assertEquals(preview.getString(R.string.empty_tip), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.et_edit)).setText("renamed");
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals("renamed", ((TextView) preview.findViewById(R.id.pic_title)).getText().toString());
        // Paging away and back rebuilds the title from the pager's data, showing the new name was
        // kept there and not only in the text view.
        pager.setCurrentItem(2);
        pager.setCurrentItem(1);
        assertEquals("renamed", ((TextView) preview.findViewById(R.id.pic_title)).getText().toString());
        boolean found = false;
        for (Picture p : DaoUtil.getPictureList(app)) {
            // found is ORed over every row, so it passes when any row with second's path has the
            // new display name.
            found |= p.path.equals(second.path) && "renamed".equals(p.displayName);
        }
        assertTrue(found);
    }
}
