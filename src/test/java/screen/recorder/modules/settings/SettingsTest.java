/*
 * Robolectric tests for the settings tab and the screens it opens. A bare AppCompatActivity hosts
 * the settings fragment, and pick() drives its option dialogs. The tests then read back the stored
 * preferences, the started intents and the EventBus events collected by the two subscribers.
 * Singleton state such as the camera controller, the fake purchases and bus registration outlives
 * a test, so tearDown resets it after each one. The paid-resolution test runs the billing activity
 * through its lifecycle, then builds a fresh settings tab so the new subscription is picked up.
 */
package screen.recorder.modules.settings;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.TestPurchases;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.common.util.ProStatus;
import screen.recorder.modules.camera.preview.CameraController;
import screen.recorder.modules.event.RequestSDPermission;
import screen.recorder.modules.live.common.event.CameraStateChangedEvent;
import screen.recorder.modules.main.MainFragment;
import screen.recorder.modules.main.SettingsFragment;
import screen.recorder.modules.screen.ToolsActivity;
import screen.recorder.sdk.ParameterSettingActivity;
import screen.recorder.sdk.selectmedia.SelectMediaActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only while a test has registered this object on the default EventBus; tests clear or
     * index it by arrival order.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onCamera(CameraStateChangedEvent e) {
        events.add(e);
    }

    @Subscribe
    public void onSd(RequestSDPermission e) {
        events.add(e);
    }

    /** Runs what is posted; frames wait (the paywall animations would post frames forever). */
    private static void idle() {
        // Pausing must come before idling, otherwise frame callbacks would run and keep posting
        // new ones during the 100 ms of fake time.
        ShadowChoreographer.setPaused(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @After
    public void tearDown() {
        // The camera controller is one shared instance per app, so a preview opened by the camera
        // test would otherwise still be open in the next test.
        CameraController.getInstance(app).close();
        TestPurchases.clear();
        // Only some tests register, and unregistering an object that was never registered would
        // throw, hence the check.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private View settingsTab() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views can be found as soon as this
        // returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                SettingsFragment.newInstance(MainFragment.CurrentPage.SETTING_PAGE, "Settings", 0, null)).commitNow();
        // Any row inside the fragment leads to the shared root view, from which every other row id
        // can be found.
        return host.findViewById(R.id.resolution).getRootView();
    }

    /**
     * Clicks a row, takes the dialog it just showed and checks one radio button, which is what
     * writes the preference; the dialog is returned so a caller can dismiss it.
     */
    private Dialog pick(View root, int row, int button) {
        root.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(button)).setChecked(true);
        return dialog;
    }

    private int pref(String key) {
        // The -1 default makes a missing key fail the equality checks instead of throwing; the
        // cast assumes the stored value is an Integer.
        return (Integer) PrefUtils.get(app, key, -1);
    }

    @Test
    public void eachDialogAndSwitchWritesThePreferenceTheRecorderReads() {
        View root = settingsTab();
        // With nothing chosen yet, the stored width is 720.
        assertEquals(720, pref("pref_video_resolution_width_key"));
        pick(root, R.id.resolution, R.id.rb_resolution_540);
        assertEquals(540, pref("pref_video_resolution_width_key"));
        assertEquals(960, pref("pref_video_resolution_height_key"));
        assertEquals("540P", ((TextView) root.findViewById(R.id.resolution).findViewById(R.id.tv_selected_desc)).getText().toString());
        pick(root, R.id.quality, R.id.rb_quality_8);
        // Quality is stored in bits per second, so option 8 becomes 8 * 1024 * 1024 = 8388608.
        assertEquals(8 * 1024 * 1024, pref("pref_video_quality_key"));
        pick(root, R.id.frame_rate, R.id.rb_frame_60);
        assertEquals(60, pref("pref_video_frame_key"));
        pick(root, R.id.count_down, R.id.rb_none);
        assertEquals(0, pref("pref_count_down_key"));
        // Only this dialog is dismissed explicitly; the assertion then checks that mode "basics"
        // is stored as 1.
        pick(root, R.id.record_mode, R.id.rb_mode_basics).dismiss();
        assertEquals(1, pref("pref_record_mode"));
        ((SwitchCompat) root.findViewById(R.id.audio).findViewById(R.id.setting_switch)).setChecked(false);
        assertFalse((Boolean) PrefUtils.get(app, "pref_enable_audio_key", true));
        ((SwitchCompat) root.findViewById(R.id.shake).findViewById(R.id.setting_switch)).setChecked(true);
        assertTrue((Boolean) PrefUtils.get(app, "pref_enable_shake_key", false));
        ((SwitchCompat) root.findViewById(R.id.hide_suspension).findViewById(R.id.setting_switch)).setChecked(true);
        assertTrue((Boolean) PrefUtils.get(app, "pref_hide_suspension_key", false));
    }

    @Test
    public void unpaid1080pOpensThePaywallAndStoresNothingPaidStoresIt() throws Exception {
        View root = settingsTab();
        pick(root, R.id.resolution, R.id.rb_resolution_1080);
        Intent paywall = shadowOf(app).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), paywall.getComponent().getClassName());
        assertEquals("resolution_1080p", paywall.getStringExtra("extra_from"));
        // An unpaid 1080 choice leaves the stored width at its previous 720.
        assertEquals(720, pref("pref_video_resolution_width_key"));

        TestPurchases.own("subs", "sub_month_new");
        ActivityController<BillingActivity> billing =
                Robolectric.buildActivity(BillingActivity.class, paywall).create().start().resume();
        // Lets the billing activity process the owned subscription while frame callbacks stay
        // paused, so the paywall animations cannot loop forever.
        idle();
        assertTrue(ProStatus.isSubscribed(app));
        billing.pause().stop().destroy();
        // A new fragment is built so the settings tab reads the now-subscribed status.
        root = settingsTab();
        pick(root, R.id.resolution, R.id.rb_resolution_1080);
        assertEquals(1080, pref("pref_video_resolution_width_key"));
        ListView recommend = (ListView) root.findViewById(R.id.recommend_list);
        assertEquals("no recommend list for paid users", null, recommend.getAdapter());
    }

    @Test
    public void cameraSwitchOpensAndClosesThePreview() {
        EventBus.getDefault().register(this);
        View root = settingsTab();
        SwitchCompat camera = (SwitchCompat) root.findViewById(R.id.camera).findViewById(R.id.setting_switch);
        camera.setChecked(true);
        assertFalse("no overlay permission yet", CameraController.getInstance(app).isOpened());
        // Before overlay permission is granted, turning the switch on starts the system overlay
        // permission screen instead of opening the camera.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        camera.setChecked(true);
        // refused with "don't ask again" (no rationale): the settings dialog is offered from then on
        ((AppCompatActivity) camera.getContext()).getSupportFragmentManager().getFragments().get(0)
                .onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The camera preference is already stored as on, even though the permission was refused.
        assertTrue((Boolean) PrefUtils.get(app, "pref_camera_key", false));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Earlier events are dropped, so the final count covers only this open and close.
        events.clear();
        camera.setChecked(true);
        assertTrue(CameraController.getInstance(app).isOpened());
        camera.setChecked(false);
        assertFalse(CameraController.getInstance(app).isOpened());
        // One event for the open and one for the close.
        assertEquals(2, events.size());
    }

    @Test
    public void rowsOpenTheirScreens() {
        EventBus.getDefault().register(this);
        View root = settingsTab();
        root.findViewById(R.id.location).performClick();
        // Without storage permission, the save-location row asks for it through the bus before
        // opening anything.
        assertTrue(events.get(0) instanceof RequestSDPermission);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] rows = {R.id.location, R.id.faq, R.id.feedback, R.id.about};
        // Parallel to rows: the clicked row at index i must start the activity at index i, which
        // is then built from that intent to check it starts.
        Class<?>[] screens = {FileManagerSDActivity.class, FaqActivity.class, ReportErrorInfoActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            root.findViewById(rows[i]).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), intent).setup();
        }
        root.findViewById(R.id.rate).performClick();
        // The rate row opens a store URI built from the app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        root.findViewById(R.id.rl_info_permission).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void folderPickerStoresTheChosenRoot() {
        FileManagerSDActivity activity = Robolectric.buildActivity(FileManagerSDActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_files);
        String start = ((TextView) activity.findViewById(R.id.tv_path)).getText().toString();
        // Item 0 goes up one level, so the shown path becomes a proper prefix of the starting
        // path.
        list.performItemClick(null, 0, 0);
        String parent = ((TextView) activity.findViewById(R.id.tv_path)).getText().toString();
        assertTrue(start.startsWith(parent) && !start.equals(parent));
        activity.findViewById(R.id.tv_select).performClick();
        // The chosen folder is saved with a trailing slash under the audio save-path key, and the
        // picker closes.
        assertEquals(parent + "/", PrefUtils.get(app, "save_audio_file_path", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackSendsTheSavedErrorReport() {
        PrefUtils.put(app, "pref_error_info", "record_info=encoder=avc 720x1280");
        ReportErrorInfoActivity activity = Robolectric.buildActivity(ReportErrorInfoActivity.class).setup().get();
        activity.findViewById(R.id.tv_send).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The started intent is a chooser; the actual send intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("encoder=avc 720x1280"));
    }

    @Test
    public void toolsPageOpensTheEditors() {
        ToolsActivity activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        activity.findViewById(R.id.tools_video_edit).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(SelectMediaActivity.class.getName(), pick.getComponent().getClassName());
        // The video-edit tile opens the media picker with visitMethod 1001.
        assertEquals(1001, pick.getIntExtra("visitMethod", 0));
        activity.findViewById(R.id.tools_edit_settings).performClick();
        assertEquals(ParameterSettingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void systemUiCrashScreenOpensTheOverlaySettings() {
        SystemUICrashActivity activity = Robolectric.buildActivity(SystemUICrashActivity.class).setup().get();
        activity.findViewById(R.id.btn_confirm).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Confirming opens the settings page for the system UI package, and the screen finishes.
        assertEquals("package:com.android.systemui", intent.getDataString());
        assertTrue(activity.isFinishing());
    }
}
