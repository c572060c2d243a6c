package screen.recorder.modules.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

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
}
