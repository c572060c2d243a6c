/*
 * Reads a NewVersionInfo from the "upgrade_info" extra, clears the show-update flag, and shows the
 * version name and notes with two buttons. The upgrade button hands off to RateUsHelper.openRateUs
 * and then closes; the later button just closes.
 */
package screen.recorder.common.firebase.upgrade;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import screen.recorder.R;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.modules.settings.RateUsHelper;

/** The prompt shown when the store holds a newer version: what's new, then the store page. */
public class UpgradeAppWithinActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewVersionInfo info = getIntent().getParcelableExtra("upgrade_info");
        // Without the extra there is nothing to show, so the activity ends before the flag is
        // touched or any layout is set.
        if (info == null) {
            finish();
            return;
        }
        // Shown once per store release: VersionChecker raises the flag again for a newer one.
        PrefUtils.put(getApplicationContext(), "pref_is_show_update_dialog", false);
        setContentView(R.layout.upgrade_app_layout);
        ((TextView) findViewById(R.id.tv_version_name)).setText(
                getString(R.string.upgrade_new_version, info.getVersionName()));
        ((TextView) findViewById(R.id.tv_whats_new)).setText(info.getWhatsNew());
        findViewById(R.id.btn_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing right after the hand-off means returning from the store does not land
                // on this prompt again.
                RateUsHelper.openRateUs(UpgradeAppWithinActivity.this);
                finish();
            }
        });
        findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
