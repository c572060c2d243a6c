/*
 * Checks where ads appear and how ad screens hand off. An ad row appears in the video list only
 * while pref_subs_user is false. The result page's interstitial leads into the billing offer once
 * it is closed. The splash ad screen shows a loaded native ad and finishes on its own or when the
 * ad is clicked. Videos are stored through DaoUtil with empty files on disk, and the list page is
 * hosted in a bare FragmentActivity. started() scans the application's queue of started activities
 * for the last intent aimed at a class. Ad manager singletons are released first, since they
 * outlive each test's app.
 */
package screen.recorder.modules.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mopub.mobileads.MoPubActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import screen.recorder.R;
import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.dao.database.DaoUtil;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.player.PlayerManager;
import screen.recorder.modules.screen.RecordingCompletedActivity;

/** Ads on the screens: the stand-in network fills each request with one local ad. */
@RunWith(RobolectricTestRunner.class)
public class AdsScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Video video(String name) throws Exception {
        Video v = new Video();
        v.path = new File(app.getFilesDir(), name + ".mp4").getAbsolutePath();
        // The file is created empty, so the row points at a path that exists on disk.
        new File(v.path).createNewFile();
        v.name = name;
        DaoUtil.insert(app, v);
        return v;
    }

    private VideoListFragment videoPage() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        VideoListFragment page = VideoListFragment.newInstance(MainFragment.CurrentPage.VIDEO_PAGE, "Videos", R.drawable.bottom_video, null);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Loading finishes asynchronously, so this polls up to 250 times 20 ms apart, about 5
        // seconds, idling the looper until both videos are listed; the final idle and assertion
        // fail if they never are.
        for (int i = 0; i < 250 && page.getVideoCount() < 2; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
        assertEquals(2, page.getVideoCount());
        return page;
    }

    private Intent started(Class<?> target) {
        Intent intent;
        Intent found = null;
        // The whole queue is drained and the last match is kept, so a later call sees only starts
        // made after this one; null means no start of that class.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && target.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void videoListShowsAnAdRowForUnpaidUsersOnly() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        DaoUtil.delete(app, "Video", null, null);
        video("a");
        video("b");
        NativeAdManager.getInstance(app).release(); // the singleton outlives each test's app

        PrefUtils.put(app, "pref_subs_user", true);
        // Each case builds a new page, so the subscriber flag is read again for every page.
        assertFalse(videoPage().hasAdItem());

        PrefUtils.put(app, "pref_subs_user", false);
        VideoListFragment page = videoPage();
        assertTrue(page.hasAdItem());
        ListView list = (ListView) page.getView().findViewById(R.id.list_video_view);
        // Position 1 holds the ad row, placed right after the first video row.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Ad", ((TextView) row.findViewById(R.id.ad_title)).getText().toString());
    }

    @Test
    public void resultPageInterstitialClosesIntoTheSubscriptionOffer() throws Exception {
        Intent intent = new Intent(app, RecordingCompletedActivity.class).putExtra("video", video("r"));
        RecordingCompletedActivity page = Robolectric.buildActivity(RecordingCompletedActivity.class, intent).setup().get();
        page.findViewById(R.id.iv_play).performClick(); // requests the interstitial, plays full screen
        shadowOf(getMainLooper()).idle();
        ArrayList<View> pause = new ArrayList<>();
        // The full screen player's Pause control is found by its visible text; after the click a
        // MoPubActivity start is expected.
        PlayerManager.getCurrentPlayer().findViewsWithText(pause, "Pause", View.FIND_VIEWS_WITH_TEXT);
        pause.get(0).performClick();

        Intent adPage = started(MoPubActivity.class);
        ActivityController<MoPubActivity> ad = Robolectric.buildActivity(MoPubActivity.class, adPage).setup();
        // Because started() consumes the queue, this null shows that the offer was not opened
        // while the ad was still up.
        assertEquals(null, started(BillingActivity.class));
        ad.get().findViewById(android.R.id.closeButton).performClick();
        // The ad activity is taken through pause, stop and destroy before the offer is checked,
        // and the offer then carries extra_from record_result.
        ad.pause().stop().destroy();
        assertEquals("record_result", started(BillingActivity.class).getStringExtra("extra_from"));
    }

    @Test
    public void adSplashShowsTheAdThenEndsThroughOnSplashFinished() {
        VideoNativeAdManager.getInstance(app).release();
        VideoNativeAdManager.getInstance(app).loadAd(app); // as MainActivity does for unpaid users
        shadowOf(getMainLooper()).idle();
        AdSplashActivity activity = Robolectric.buildActivity(AdSplashActivity.class).setup().get();
        // One second of looper time lets the splash put the loaded ad into its container.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView title = (TextView) activity.findViewById(R.id.ad_splash_ad_container).findViewById(R.id.ad_title);
        assertEquals("Ad", title.getText().toString());
        assertFalse(activity.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15)); // ticks or the countdown end it
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adSplashOwnsTheAdItShows() {
        VideoNativeAdManager manager = VideoNativeAdManager.getInstance(app);
        manager.release();
        manager.loadAd(app);
        shadowOf(getMainLooper()).idle();
        AdSplashActivity activity = Robolectric.buildActivity(AdSplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        manager.release(); // as a failed later load does
        ((ViewGroup) activity.findViewById(R.id.ad_splash_ad_container)).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adSplashWithNoAdShownEndsAfterSixSeconds() {
        PrefUtils.put(app, "pref_subs_user", true); // the ad becomes ready but is not shown
        VideoNativeAdManager.getInstance(app).release();
        VideoNativeAdManager.getInstance(app).loadAd(app);
        shadowOf(getMainLooper()).idle();
        AdSplashActivity activity = Robolectric.buildActivity(AdSplashActivity.class).setup().get();
        // Eight seconds of looper time covers the six second limit with a margin.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(activity.isFinishing());
    }
}
