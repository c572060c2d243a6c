/*
 * Acts as the launch screen and decides between the first-run guide and the main screen. A launch
 * through an activity alias is detected when the component class name does not end in
 * "SplashActivity", and that flag travels forward as "is_alias". When the guide is due, the
 * first-time preference is cleared and GuideActivity opens with is_add_one and is_alias. Otherwise
 * the launching intent, extras included, is redirected to MainActivity with any push data that has
 * an action, and non-pro users also get BillingActivity. In both paths this activity finishes.
 */
package screen.recorder.modules.main;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.common.firebase.push.PushData;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.common.util.ProStatus;
import screen.recorder.modules.BaseActivity;

public class SplashActivity extends BaseActivity {

    /**
     * Passed to GuideActivity. It becomes false only when the guide is shown on Android M or later
     * to a returning user who lacks the overlay permission.
     */
    private boolean addOne = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isAlias = false;
        try {
            // If the intent has no component, the NullPointerException is caught and isAlias stays
            // false.
            final String className = getIntent().getComponent().getClassName();
            if (!className.endsWith("SplashActivity")) {
                isAlias = true;
                EventLogger.logEvent(getApplicationContext(), "open_from_video_edit");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (shouldShowGuide()) {
            PrefUtils.put(this, "pref_app_start_first_time", false);
            Intent intent = new Intent(this, GuideActivity.class);
            intent.putExtra("is_add_one", addOne);
            intent.putExtra("is_alias", isAlias);
            startActivity(intent);
            finish();
        } else {
            EventLogger.logEvent(getApplicationContext(), "launch_app");
            PushData pushData = parsePushData();
            // The launching intent itself is reused, so its extras and data reach MainActivity;
            // setClass only retargets it.
            Intent intent = getIntent();
            if(intent == null){
                intent = new Intent();
            }
            intent.setClass(this, MainActivity.class);
            intent.putExtra("launch_sub", false);
            intent.putExtra("is_alias", isAlias);
            // Push data is attached only when its action is non-empty.
            if (pushData != null && !TextUtils.isEmpty(pushData.action) && pushData.action != "") {
                intent.putExtra("push_data", pushData);
            }
            startActivity(intent);
            showSubscriptionGuide();
        }
    }

    /**
     * Below Android M the guide appears only on the first run. On M or later the first run shows
     * it with addOne true. Later runs show it with addOne false when overlay drawing is not
     * allowed and pref_cb_draw_tip is still false. Settings.canDrawOverlays is only reached on M
     * or later, where that API exists.
     */
    private boolean shouldShowGuide() {
        boolean firstTime = (boolean) PrefUtils.get(this, "pref_app_start_first_time", true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                && firstTime) {
            return true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                && !firstTime) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && firstTime) {
            addOne = true;
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !firstTime) {
            if (!Settings.canDrawOverlays(getApplicationContext())
                    && !(boolean) PrefUtils.get(getApplicationContext(), "pref_cb_draw_tip", false)) {
                addOne = false;
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns a non-null PushData whenever the intent has any extras, even if none of them match a
     * push key; unmatched fields stay unset. A non-String value under one of these keys throws a
     * ClassCastException that is not caught here.
     */
    private PushData parsePushData() {
        PushData pushData = null;
        if (getIntent().getExtras() != null) {
            pushData = new PushData();
            for (String key : getIntent().getExtras().keySet()) {
                final Object value = getIntent().getExtras().get(key);
                if (TextUtils.equals(PushData.KEY_ID, key)) {
                    pushData.id = (String) value;
                } else if (TextUtils.equals(PushData.KEY_TITLE, key)) {
                    pushData.title = (String) value;
                } else if (TextUtils.equals(PushData.KEY_CONTENT, key)) {
                    pushData.content = (String) value;
                } else if (TextUtils.equals(PushData.KEY_IMAGE, key)) {
                    pushData.image = (String) value;
                } else if (TextUtils.equals(PushData.KEY_URL, key)) {
                    pushData.url = (String) value;
                } else if (TextUtils.equals(PushData.KEY_ACTION, key)) {
                    pushData.action = (String) value;
                } else if (TextUtils.equals(PushData.KEY_TYPE, key)) {
                    pushData.type = (String) value;
                } else if (TextUtils.equals(PushData.KEY_EXTRA, key)) {
                    pushData.extra = (String) value;
                }
            }
        }
        return pushData;
    }

    private void showSubscriptionGuide() {
        try {
            if (!ProStatus.isSubscribed(getApplicationContext())
                    && !ProStatus.isPurchased(getApplicationContext())) {
                Intent intent = new Intent();
                intent.setClass(this, BillingActivity.class);
                intent.putExtra("extra_from", "app_guide");
                // This line is reached only when isSubscribed just returned false, so it passes
                // false unless the status changes between the two calls.
                intent.putExtra("extra_is_sub", ProStatus.isSubscribed(getApplicationContext()));
                startActivity(intent);
                EventLogger.logEvent(getApplicationContext(), "sub_launch_guide");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not billing was launched or an exception was thrown, so the splash
            // screen is always closed.
            if (!isFinishing()) {
                finish();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
