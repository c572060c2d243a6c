/*
 * Shows a dialog-style screen that offers to open the overlay-permission settings for the system
 * UI package. The confirm button builds the intent, starts it, and finishes the activity whether
 * or not the start succeeded; tapping the dismiss area only finishes. On Flyme builds, detected
 * from a system property, the vendor's security screen is used instead of the standard settings
 * action.
 */
package screen.recorder.modules.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import screen.recorder.R;
import screen.recorder.common.util.SystemProperties;

public class SystemUICrashActivity extends AppCompatActivity {

    private Button confirmButton;
    private LinearLayout dismissLayout;

    private Intent buildPermissionIntent(Context context, String pkg) {
        // The default is the standard overlay-permission settings screen, with the target package
        // passed as a package: URI.
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + pkg));
        // On Flyme the whole intent is replaced, so the package travels as a packageName extra
        // instead of in the URI.
        if (isFlyme()) {
            intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
            intent.putExtra("packageName", pkg);
        }
        return intent;
    }

    /**
     * Reads ro.build.display.id and looks for "flyme" in it, ignoring case; an empty value or any
     * exception while reading gives false.
     */
    private boolean isFlyme() {
        boolean isFlyme = false;
        try {
            String flymeOSFlag = SystemProperties.getInstance().getString("ro.build.display.id", "");
            if (TextUtils.isEmpty(flymeOSFlag))
                return isFlyme;
            else if (flymeOSFlag.contains("flyme") || flymeOSFlag.toLowerCase().contains("flyme"))
                return true;

        } catch (Exception e) {
        }
        return isFlyme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_ui_crash_dialog);
        confirmButton = (Button) findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no activity can handle the intent, starting it throws; the exception is
                // logged and the screen still closes.
                try {
                    startActivity(buildPermissionIntent(getApplicationContext(), "com.android.systemui"));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("sss", "exception ---> " + e.toString());
                }
                finish();
            }
        });

        dismissLayout = (LinearLayout) findViewById(R.id.ll_dismiss);
        dismissLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clearing the listeners drops the views' references to the anonymous listener classes,
        // which hold this activity.
        super.onDestroy();
        if (dismissLayout != null)
            dismissLayout.setOnClickListener(null);
        if (confirmButton != null)
            confirmButton.setOnClickListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
