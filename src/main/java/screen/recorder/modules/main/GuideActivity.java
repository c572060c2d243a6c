/*
 * Runs the first-launch guide that asks the user for the overlay ("draw over other apps")
 * permission and then moves on to MainActivity. The draw button opens MainActivity at once with
 * launch_by 0 if the permission is already granted. Otherwise it opens the overlay settings with
 * request code 2, and onActivityResult re-checks the permission, records the outcome and continues
 * to MainActivity either way. The notification button goes straight to MainActivity with launch_by
 * 1. A BillingManager created in onCreate reports purchases; those are stored in preferences and
 * can lead to opening BillingActivity for users who are neither subscribers nor premium.
 */
package screen.recorder.modules.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.Purchase;

import java.util.List;

import screen.recorder.R;
import screen.recorder.ScreenRecorderApplication;
import screen.recorder.common.guide.GuideConditions;
import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.common.billing.util.BillingManager;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.common.util.ProStatus;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.RomUtil;

public class GuideActivity extends AppCompatActivity implements View.OnClickListener,
    BillingManager.BillingCallback {

  private TextView drawButton; //权限去开启
  private TextView notificationButton; //开启至通知栏
  private CheckBox neverAskCheckBox; // 选择不再提醒
  private LottieAnimationView lottieView;
  /**
   * Read from the launching intent and forwarded unchanged to MainActivity on every path that
   * starts it.
   */
  private boolean isAlias = false;
  private BillingManager billingManager;
  /**
   * These two flags carry over between onPurchasesUpdated calls. Only a null or empty list clears
   * them; a non-empty list can set them but not clear them.
   */
  private boolean hasPremium;
  private boolean isSubscribed;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.guide_two_page);

    EventLogger.logEvent(getApplicationContext(), "launch_app");
    // The activity is its own billing callback, and the manager is destroyed in onDestroy.
    billingManager = new BillingManager(this, this);
    Intent intent = getIntent();
    if (intent != null) {
      isAlias = intent.getBooleanExtra("is_alias", false);
    }
    initViews();
  }

  /**
   * Null checks cover fields that were never assigned if creation stopped early. Detaching
   * listeners and cancelling the animation keep them from outliving the activity.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    if (billingManager != null) {
      billingManager.destroy();
    }
    if (drawButton != null) {
      drawButton.setOnClickListener(null);
    }
    if (notificationButton != null) {
      notificationButton.setOnClickListener(null);
    }
    if (neverAskCheckBox != null) {
      neverAskCheckBox.setOnCheckedChangeListener(null);
    }
    if (lottieView != null) {
      lottieView.cancelAnimation();
    }
  }

  private void initViews() {
    EventLogger.logEvent(getApplicationContext(), "overlay_guide_show");

    lottieView = (LottieAnimationView) findViewById(R.id.lottie_animation_view);

    drawButton = (TextView) findViewById(R.id.tv_draw);
    drawButton.setOnClickListener(this);
    notificationButton = (TextView) findViewById(R.id.tv_notification);
    notificationButton.setOnClickListener(this);
    neverAskCheckBox = (CheckBox) findViewById(R.id.cb_not_tip);
    // Each toggle writes "pref_cb_draw_tip" and logs the new state, so flipping the box twice logs
    // two events.
    neverAskCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PrefUtils.putBoolean(getApplicationContext(), "pref_cb_draw_tip", isChecked);

        Bundle bundle = new Bundle();
        bundle.putBoolean("ischeck_tip", isChecked);
        EventLogger.logEvent(getApplicationContext(), "overlay_guide_never_ask_status", bundle);
      }
    });

    TextView agreementPolicyText = (TextView) findViewById(R.id.agreement_policy);
    // Without LinkMovementMethod, link spans in the policy text would not respond to taps.
    agreementPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.tv_draw: {
        EventLogger.logEvent(getApplicationContext(), "overlay_guide_start");
        checkOverlayPermission();
        break;
      }
      // Unlike the path where the permission is already granted, this one also sets
      // pref_app_start_first_time.
      case R.id.tv_notification: {
        EventLogger.logEvent(getApplicationContext(), "overlay_guide_nb_only");
        Intent intent = new Intent();
        intent.putExtra("launch_by", 1);
        intent.putExtra("launch_sub", false);
        intent.putExtra("pref_app_start_first_time", true);
        intent.putExtra("is_alias", isAlias);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
        break;
      }
      default:
        break;
    }
  }

  /**
   * Both settings screens use request code 2, which onActivityResult matches. If opening the
   * overlay settings throws, the app details screen is opened instead. If that also fails, the
   * trace is printed and the user stays on the guide.
   */
  private void checkOverlayPermission() {
    try {
      if (PermissionHelper.canDrawOverlays(getApplicationContext())) {
        Intent intent = new Intent();
        intent.putExtra("launch_by", 0);
        intent.putExtra("launch_sub", false);
        intent.putExtra("is_alias", isAlias);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
        return;
      } else {
        Intent intent =
            new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getApplicationContext().getPackageName()));
        // startActivityForResult returns at once, so the custom toast below is shown while the
        // settings screen opens.
        startActivityForResult(intent, 2);
        if ((RomUtil.isOverlayToastRom() || RomUtil.isOverlayToastVendorRom())) {
          View view = View.inflate(getApplicationContext(), R.layout.custom_toast_system_draw, null);
          if (view == null) {
            return;
          }
          // The text is empty because setView replaces the toast's whole content. The toast is
          // pinned to the top and stretched across the width.
          me.drakeet.support.toast.ToastCompat toast = me.drakeet.support.toast.ToastCompat.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
          toast.setView(view);
          toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
          toast.show();
        }
        return;
      }
    } catch (Exception e) {
      // Fall back to the app details screen when the overlay settings can't be opened.
      try {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
        startActivityForResult(intent, 2);
        return;
      } catch (Exception ee) {
        ee.printStackTrace();
        return;
      }
    }
  }

  /**
   * Returns early for subscribers and premium users. Any exception while starting BillingActivity
   * is caught and printed, so the guide keeps running.
   */
  private void launchBillingIfNeeded() {
    try {
      if (ProStatus.isSubscriber(getApplicationContext()) || ProStatus.isPremiumUser(
          getApplicationContext())) {
        return;
      }
      Intent intent = new Intent();
      intent.setClass(this, BillingActivity.class);
      intent.putExtra("extra_from", "app_guide");
      intent.putExtra("extra_is_sub",
          ProStatus.isSubscriber(getApplicationContext()));
      startActivity(intent);
      EventLogger.logEvent(getApplicationContext(), "sub_launch_guide");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override public void onBillingReady() {
  }

  /**
   * This and onPurchasesUpdated are both triggers for the billing screen. Each call that passes
   * the checks in launchBillingIfNeeded starts another BillingActivity.
   */
  @Override public void onBillingFinished(int billingResponse) {
    launchBillingIfNeeded();
  }

  /**
   * Matches SKUs exactly, and getSku() must be non-null for equals to work. For example, a list
   * holding "sub_year" sets isSubscribed, writes "pref_subs_user" true and then checks billing.
   * "sr_pro_no_ads" writes "pref_messages_premium" as 1. That premium preference is only written
   * when the flag is set and is never cleared here.
   */
  @Override public void onPurchasesUpdated(List<Purchase> purchases) {
    if (purchases == null || purchases.isEmpty()) {
      isSubscribed = false;
      hasPremium = false;
    } else {
      for (Purchase purchase : purchases) {
        String sku = purchase.getSku();
        if (sku.equals("sr_pro_no_ads")) {
          hasPremium = true;
        }
        if (sku.equals("sub_month")
            || sku.equals("sub_year")
            || sku.equals("sub_month_new")
            || sku.equals("sub_year_new")) {
          isSubscribed = true;
        }
      }
    }
    if (hasPremium) {
      PrefUtils.putInt(getApplicationContext(), "pref_messages_premium", 1);
    }
    if (isSubscribed) {
      PrefUtils.putBoolean(getApplicationContext(), "pref_subs_user", true);
    } else {
      PrefUtils.putBoolean(getApplicationContext(), "pref_subs_user", false);
    }

    launchBillingIfNeeded();
  }

  /**
   * resultCode is ignored, and the permission is re-queried through GuideConditions. MainActivity
   * opens whether or not the permission was granted; only the toast, the log and the
   * "pref_guide_float" write depend on it. The intent uses FLAG_ACTIVITY_NEW_TASK with the
   * application as the class context, and a failure to start it is printed and leaves the guide
   * open.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 2) {
      if (!GuideConditions.hasOverlayPermission(getApplicationContext())) {
        me.drakeet.support.toast.ToastCompat.makeText(getApplicationContext(), getString(R.string.guide_refuse_draw),
                Toast.LENGTH_SHORT)
            .show();
      } else {
        EventLogger.logEvent(getApplicationContext(), "overlay_guide_start_got");
        PrefUtils.putBoolean(getApplicationContext(), "pref_guide_float", true);
      }

      try {
        Intent intent = new Intent();
        intent.putExtra("launch_by", 0);
        intent.putExtra("launch_sub", false);
        intent.putExtra("pref_app_start_first_time", true);
        intent.putExtra("is_alias", isAlias);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(ScreenRecorderApplication.getInstance(), MainActivity.class);
        startActivity(intent);
        finish();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override public void onBackPressed() {
    // Back is ignored on the guide screen.
  }
}
