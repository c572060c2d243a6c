package screen.recorder.modules;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import screen.recorder.sdk.utils.ActivityNavigator;

/**
 * Base of the app's screens; each one is kept on the {@link ActivityNavigator} stack while it
 * lives.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityNavigator.getInstance().push(this);
    }

    @Override
    protected void onDestroy() {
        ActivityNavigator.getInstance().remove(this);
        super.onDestroy();
    }

    /**
     * Called by a hosted splash fragment when its splash is over; the splash screen closes.
     */
    public void onSplashFinished() {
        finish();
    }
}
