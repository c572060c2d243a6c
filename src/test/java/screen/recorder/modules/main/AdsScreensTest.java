package screen.recorder.modules.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import screen.recorder.R;
import screen.recorder.dao.entity.Picture;
import screen.recorder.modules.screen.NativeAdManager;
import screen.recorder.modules.screen.ScreenShotCompletedActivity;

/** Ads on the screens for an unpaid user: the ad network fills nothing, so the no-ad branches run. */
@RunWith(RobolectricTestRunner.class)
public class AdsScreensTest {

    @Test
    public void adSplashWithoutAdEndsThroughOnSplashFinished() {
        AdSplashActivity activity = Robolectric.buildActivity(AdSplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(activity.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultPageClosesItsAdAreaWhenNoAdFills() {
        Context app = RuntimeEnvironment.getApplication();
        // As the recording service does for an unpaid user when a capture starts.
        NativeAdManager.getInstance(app).load(app);
        assertEquals(1, NativeAdManager.getInstance(app).getState());
        Picture picture = new Picture();
        picture.path = app.getCacheDir() + "/shot.png";
        ScreenShotCompletedActivity page = Robolectric.buildActivity(ScreenShotCompletedActivity.class,
                new Intent(app, ScreenShotCompletedActivity.class).putExtra("picture", picture)).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(3, NativeAdManager.getInstance(app).getState());
        assertEquals(View.GONE, page.findViewById(R.id.result_ad_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.progressbar).getVisibility());
    }
}
