/*
 * Shows a platform picker with a close button and a YouTube button. Either tap finishes the
 * activity, and the YouTube tap first starts YoutubeLoginActivity.
 */
package screen.recorder.modules.live.platforms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import screen.recorder.R;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.live.platforms.youtube.activity.YoutubeLoginActivity;

/**
 * Opened from the float window's live bubble: choose where to go live. YouTube is the one platform.
 */
public class SelectPlatformsActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_platforms_activity_layout);
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.btn_youtube).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_youtube) {
            startActivity(new Intent(this, YoutubeLoginActivity.class));
        }
        // Runs for both buttons, so the picker closes whether YouTube was chosen or it was
        // dismissed.
        finish();
    }
}
