/*
 * Shows a screen whose close icon and enable button both end it. The enable button first opens the
 * URL in the ytb_live_enable_url string, in whatever app handles a view intent.
 */
package screen.recorder.modules.live.platforms.youtube.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import screen.recorder.R;
import screen.recorder.modules.BaseActivity;

/**
 * Explains that live streaming must be enabled on the YouTube channel and opens the page where
 * that is done.
 */
public class YoutubeLiveEnableActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_live_enable_activity_layout);
        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.btn_enable).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_enable) {
            // If no app can view the URL, or anything else fails, the exception is only printed
            // and the screen still closes.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ytb_live_enable_url))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
