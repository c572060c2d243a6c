/*
 * Drives the subscription paywall, the billing manager, the push window and the version checker
 * under Robolectric, and asserts what each one shows, stores and starts. Most tests open
 * BillingActivity through openBilling, which builds it to the resumed state and then runs the main
 * looper for a bounded time with frame callbacks paused (idle). Purchases owned through the static
 * TestPurchases calls would otherwise carry into the next test, so tearDown clears them after each
 * one. Results are read back from views, the latest shown dialog, preference values and the next
 * intent the application started.
 */
package screen.recorder.common.billing.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestPurchases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.R;
import screen.recorder.common.firebase.push.PushData;
import screen.recorder.common.firebase.push.PushUtils;
import screen.recorder.common.firebase.upgrade.UpgradeAppWithinActivity;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.common.util.ProStatus;
import screen.recorder.common.util.VersionChecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * Application Robolectric sets up for the running test; preference reads and started-activity
     * checks all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs what is posted; frames wait (the paywall animations would post frames forever). */
    private static void idle() {
        // Pausing the choreographer keeps frame callbacks queued, while idleFor still runs looper
        // messages that fall due within the 100 ms window, so the call returns instead of chasing
        // animation frames.
        ShadowChoreographer.setPaused(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @After
    public void tearDown() {
        // An owned subscription left behind would make the next test's paywall start in the paid
        // state.
        TestPurchases.clear();
    }

    /**
     * The entry source travels in the "extra_from" extra; each call also raises
     * pref_int_show_sub_page_count by one, as the first test checks.
     */
    private BillingActivity openBilling(String from) {
        Intent intent = new Intent(app, BillingActivity.class).putExtra("extra_from", from);
        // create/start/resume without visible(): visible() idles the looper, which never ends while
        // the paywall animations run.
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, intent).create().start().resume().get();
        // Lets work posted during start-up, such as the paywall's handling of the billing result,
        // run before the caller asserts.
        idle();
        return activity;
    }

    @Test
    public void everyEntryOpensThePaywallAndContinueEndsUnpaid() {
        // Seven entry sources; because the counter persists across opens within one test, the open
        // at index i expects i + 1, e.g. the third entry (index 2) expects 3.
        String[] froms = {"app_guide", "video_bottom", "resolution_1080p", "record_result",
                "day_once_start_record", "tool_bar", "remove_ads"};
        for (int i = 0; i < froms.length; i++) {
            BillingActivity activity = openBilling(froms[i]);
            assertEquals(i + 1, (int) (Integer) PrefUtils.get(app, "pref_int_show_sub_page_count", 0));
            // Picking the monthly plan must switch the main button text to the monthly continue
            // string.
            activity.findViewById(R.id.rl_month).performClick();
            assertEquals(activity.getString(R.string.sub_continue_mon),
                    ((TextView) activity.findViewById(R.id.tv_btn)).getText().toString());
            // Tapping the mask and idling must buy nothing: the user stays unpaid and no dialog
            // appears.
            activity.findViewById(R.id.mask_view).performClick();
            idle();
            assertFalse(ProStatus.isPro(app));
            assertNull(ShadowDialog.getLatestDialog());
            // For an unpaid user back does not finish the activity; contrast the paid case below,
            // where it does.
            activity.onBackPressed();
            assertFalse("back is swallowed for unpaid users", activity.isFinishing());
        }
    }

    @Test
    public void closeShowsRetentionDialogWhoseCloseLeaves() {
        BillingActivity activity = openBilling("video_bottom");
        // The close icon does not leave directly; it shows a retention dialog first.
        activity.findViewById(R.id.iv_close).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog has its own view with the same iv_close id; closing it both dismisses the
        // dialog and finishes the paywall.
        dialog.findViewById(R.id.iv_close).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void billingStandInAnswersUnpaidAndAFlowBuysNothing() {
        // Records each callback as a string so the final assertion checks order and count at once.
        final List<String> calls = new ArrayList<>();
        BillingManager.BillingCallback callback = new BillingManager.BillingCallback() {
            public void onBillingReady() { calls.add("ready"); }
            public void onBillingFinished(int code) { calls.add("finished " + code); }
            public void onPurchasesUpdated(List<Purchase> p) { calls.add("owned " + p.size()); }
        };
        // BillingManager is given a plain Activity built to the resumed state.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingManager manager = new BillingManager(activity, callback);
        // Lets the connection complete, which adds "ready" and then "owned 0" with no purchases
        // held.
        idle();
        manager.initiatePurchaseFlow("sub_year_new", "subs");
        idle();
        // After destroy the second purchase flow must add nothing; the expected list holds only
        // one "finished" entry, with code 1.
        manager.destroy();
        manager.initiatePurchaseFlow("sub_year_new", "subs");
        idle();
        assertEquals("[ready, owned 0, finished 1]", calls.toString());
    }

    @Test
    public void testSetPaidStateTurnsThePaywallOff() throws Exception {
        // Owning the yearly subscription before the paywall opens makes it show the paid state at
        // once.
        TestPurchases.own("subs", "sub_year_new");
        BillingActivity activity = openBilling("app_guide");
        assertTrue(ProStatus.isSubscribed(app));
        assertTrue(ProStatus.isAdFree(app));
        // A success dialog is shown and its text names the yearly plan.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.sub_suc_year),
                ((TextView) activity.findViewById(R.id.tv_sub_success)).getText().toString());
        // Unlike the unpaid case, back now finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // With purchases cleared, reopening the paywall resets the stored state to unpaid, so the
        // paid flags follow each billing result rather than sticking.
        TestPurchases.clear();
        openBilling("app_guide");
        assertFalse(ProStatus.isPro(app));
    }

    @Test
    public void pushPayloadOpensItsWindowAndItsAction() {
        PushData data = new PushData();
        data.title = "New stickers";
        data.action = Intent.ACTION_VIEW;
        data.url = "https://example.com/stickers";
        // Shows the push window for the payload; its title view must carry data.title.
        PushUtils.showPushWindow(app, data);
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        assertEquals("New stickers", ((TextView) window.findViewById(R.id.tv_push_title)).getText().toString());
        // The action button starts an intent with the payload's action and URL and then dismisses
        // the window.
        window.findViewById(R.id.tv_push_action).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(data.url, started.getDataString());
        assertFalse(window.isShowing());
    }

    @Test
    public void newerStoreVersionOpensUpgradePromptOnce() {
        // At first the store version matches the installed one; setting the installed versionCode
        // to 0 makes the store version newer.
        assertFalse("store version equals installed", VersionChecker.checkNewVersion(app));
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = 0;
        assertTrue(VersionChecker.checkNewVersion(app));
        // The update prompt is started as UpgradeAppWithinActivity, not shown as a dialog, so it
        // is found among started activities.
        VersionChecker.showUpdateDialog(app);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeAppWithinActivity.class.getName(), prompt.getComponent().getClassName());
        UpgradeAppWithinActivity activity = Robolectric.buildActivity(UpgradeAppWithinActivity.class, prompt).setup().get();
        // The upgrade button opens the store page URI built from the package name.
        activity.findViewById(R.id.btn_upgrade).performClick();
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());
        // Checking and showing again after the prompt was shown starts nothing: one prompt per
        // store release.
        VersionChecker.checkNewVersion(app);
        VersionChecker.showUpdateDialog(app);
        assertNull("shown once per store release", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void versionChangeBookkeeping() {
        // The first record stores version 1 as the first-install version and asks for no
        // what's-new screen.
        VersionChecker.recordVersionChange(app);
        assertEquals(1, VersionChecker.getFirstInstallVersionCode(app));
        assertFalse(VersionChecker.isShowWhatsNew(app));
        // After the installed version becomes 2, the current version follows, the first-install
        // version stays 1, and the what's-new flag turns on.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        VersionChecker.recordVersionChange(app);
        assertEquals(2, VersionChecker.getCurrentVersionCode(app));
        assertEquals(1, VersionChecker.getFirstInstallVersionCode(app));
        assertTrue(VersionChecker.isShowWhatsNew(app));
    }
}
