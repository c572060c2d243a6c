/*
 * Has no layout of its own: it connects the shared sign-in manager, or goes straight on if it is
 * already connected. On success it saves the account name with YoutubeAuth, opens the create-live
 * screen and closes. A failed sign-in shows a toast and closes, while a suspended one is only
 * logged.
 */
package screen.recorder.modules.live.platforms.youtube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;

import me.drakeet.support.toast.ToastCompat;
import screen.recorder.R;
import screen.recorder.modules.BaseActivity;
import screen.recorder.modules.live.common.log.LiveLogger;
import screen.recorder.modules.live.common.signin.PlusSignInManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeAuth;

/**
 * Signs in to Google, stores the account for the YouTube client and opens the create-live screen.
 */
public class YoutubeLoginActivity extends BaseActivity implements PlusSignInManager.SignInListener {
    private PlusSignInManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is shared across the app and gets the application context, so it outlives
        // this activity.
        manager = PlusSignInManager.getInstance(getApplicationContext());
        if (manager.isConnected()) {
            // Reuses the connected path with a null bundle, which onConnected does not read.
            onConnected(null);
        } else {
            manager.connect(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the shared manager so a late sign-in result does not reach a
        // destroyed screen.
        manager.clearListener();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The account name is saved before the create-live screen starts.
        YoutubeAuth.setAccountName(getApplicationContext(), manager.getAccountName());
        startActivity(new Intent(this, YoutubeCreateLiveActivity.class));
        finish();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The screen stays open here and waits for a later connect or fail callback.
        LiveLogger.log("LIVE", "sign-in suspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LiveLogger.log("LIVE", "sign-in failed: " + connectionResult.getErrorCode());
        ToastCompat.makeText(getApplicationContext(), R.string.ytb_live_login_failed, Toast.LENGTH_SHORT).show();
        finish();
    }
}
