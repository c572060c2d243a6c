/*
 * Builds and runs the recorder's settings page. initView fills a set of look-alike setting rows
 * and wires each one to a preference that is read and written through PrefUtils. Each picker row
 * opens one shared Dialog, and every radio choice stores both its value and its radio index.
 * Changes made elsewhere in the app arrive as EventBus events, subscribed between onCreate and
 * onDestroy, and resync the switches and labels from those same preferences. Permission flows for
 * overlay drawing, usage access and the camera go out through system settings screens or
 * PermissionHelper and come back through onActivityResult or the PermissionCallback methods, while
 * the host can push in a native ad view or clear the recommended-apps list.
 */
package screen.recorder.modules.main;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.ProStatus;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.common.util.VersionChecker;
import screen.recorder.modules.BaseFragment;
import screen.recorder.modules.camera.preview.CameraController;
import screen.recorder.modules.event.RefreshCameraPreviewUI;
import screen.recorder.modules.event.RefreshCountDownNumUI;
import screen.recorder.modules.event.RefreshHideFloatWindowUI;
import screen.recorder.modules.event.RefreshPermissionUI;
import screen.recorder.modules.event.RefreshRecordAudioUI;
import screen.recorder.modules.event.RequestSDPermission;
import screen.recorder.modules.floatview.FloatWindowManager;
import screen.recorder.modules.live.common.event.CameraStateChangedEvent;
import screen.recorder.modules.settings.AboutActivity;
import screen.recorder.modules.settings.FaqActivity;
import screen.recorder.modules.settings.FileManagerSDActivity;
import screen.recorder.modules.settings.RateUsHelper;
import screen.recorder.modules.settings.RecommendAdapter;
import screen.recorder.modules.settings.ReportErrorInfoActivity;
import screen.recorder.utils.DisplayUtils;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.RomUtil;
import screen.recorder.utils.recommend.RecommendAppHelper;
import screen.recorder.utils.recommend.RecommendAppInfo;

import me.drakeet.support.toast.ToastCompat;

/**
 * Plays three listener roles. onClick serves only the permission row, which is the one view
 * registered with this. onItemClick serves the recommended-apps list. The PermissionCallback
 * methods receive runtime-permission outcomes, which onRequestPermissionsResult forwards through
 * PermissionHelper.dispatchPermissionResult.
 */
public class SettingsFragment extends BaseFragment
        implements
            View.OnClickListener,
            AdapterView.OnItemClickListener,
            PermissionHelper.PermissionCallback {

    /**
     * Set first thing in onDestroy and read by isActivityGone. A delayed ad runnable that fires
     * after teardown therefore skips the enter animation.
     */
    private boolean destroyed = false;

    /**
     * The usage-access row. Its only click handler is this fragment's onClick, and onDestroy
     * detaches it.
     */
    private RelativeLayout permissionLayout;
    /**
     * Its label is rewritten by refreshPermissionState to the allow string or the enable string,
     * depending on whether usage access is granted.
     */
    private TextView permissionButton;

    /**
     * Request code for the usage access settings screen that onClick opens. onActivityResult
     * handles it in the same branch as the overlay code and refreshes the permission UI on return.
     */
    private static final int REQUEST_USAGE_STATE_PERMISSION = 1;
    /**
     * Passed with the overlay settings intent, and with its app-details fallback, in
     * requestOverlayPermission.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 2;
    /**
     * Given to PermissionHelper.requestPermissions for the camera and matched in
     * onPermissionGranted and onPermissionDenied.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    private SwitchCompat cameraSwitch;
    private SwitchCompat floatWindowSwitch;
    private TextView resolutionText;
    private TextView qualityText;
    private TextView frameRateText;


    private SwitchCompat audioSwitch;
    /**
     * Built only when the user is not ad-free. Every later use outside onItemClick first checks it
     * for null. onItemClick needs no check because its listener is attached only in the same
     * branch that creates the adapter.
     */
    private RecommendAdapter recommendAdapter;

    private TextView countDownText;
    private TextView recordModeText;
    private SwitchCompat hideSuspensionSwitch;
    /**
     * Receives ad views through attachNativeAd. It becomes visible 100 ms after a view is added,
     * and hideNativeAd empties it and makes it invisible.
     */
    private ViewGroup nativeAdContainer;
    private ListView recommendList;

    /**
     * The title and tab icon id are stored on the fragment itself. The page and the recommend menu
     * item go into the arguments Bundle, under current_page and recommend_info_menu.
     */
    public static SettingsFragment newInstance(MainFragment.CurrentPage currentPage, String fragmentTitle,
                                               int iconId,
                                               RecommendAppInfo recommendMenu) {
        // The title and tab icon id go on the instance directly. Only the page and the recommend
        // menu item survive in the arguments Bundle.
        SettingsFragment fragment = new SettingsFragment();
        fragment.setFragmentTitle(fragmentTitle);
        fragment.setTitleId(iconId);
        Bundle bundle = new Bundle();
        bundle.putSerializable("current_page", currentPage);
        bundle.putParcelable("recommend_info_menu", recommendMenu);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_settings;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // Lets the host deliver options-menu callbacks to this fragment. The row setup itself
        // happens in initViews.
        setHasOptionsMenu(true);
        initViews(view);
    }

    /**
     * Every picker calls this after setContentView and before show. Because flags is assigned and
     * not OR-ed, FLAG_DIM_BEHIND becomes the only window flag. The background dims to 30%, the
     * width comes from R.dimen.dialog_width, the height wraps the content, and the window is
     * centred. A null dialog does nothing.
     */
    private void applyDialogLayout(Dialog dialog) {
        if (dialog == null)
            return;

        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        windowParams.dimAmount = 0.3f;
        windowParams.width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.gravity = Gravity.CENTER;
        window.setAttributes(windowParams);
    }

    /**
     * Gives the ListView a fixed height large enough for all of its rows at once. It measures each
     * adapter row with a zero (unspecified) measure spec and sums the heights, then adds 30dp and
     * one divider between each pair of rows. For example, with three 60px rows, a 2px divider and
     * 30dp equal to 60px, the height is 180 + 60 + 2 × 2 = 244px.
     */
    private void fitListViewHeight(ListView listView) {
        if (listView == null) {
            return;
        }
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        // getView is called with a null convertView, so each row is inflated fresh just to be
        // measured. The cost grows with the number of items.
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight +
                DisplayUtils.dpToPx(getContext(), 30)
                + listView.getDividerHeight() * (listAdapter.getCount() - 1);
        listView.setLayoutParams(params);

    }

    /**
     * Every setting row is an included layout with the same child ids: iv_icon, tv_title, tv_desc,
     * tv_selected_desc, setting_switch and iv_guide. Each block sets the icon and title and makes
     * visible only the children that row uses. The last steps are the default resolution and then
     * the permission state, so both see the views already bound.
     */
    private void initViews(View root) {

        permissionLayout = root.findViewById(R.id.rl_info_permission);
        permissionLayout.setOnClickListener(this);
        permissionButton = root.findViewById(R.id.iv_ok);

        nativeAdContainer = root.findViewById(R.id.native_ad_container);

        // setting view_switch_camera
        RelativeLayout layoutCamera = root.findViewById(R.id.camera);
        ((ImageView) layoutCamera.findViewById(R.id.iv_icon))
                .setImageResource(R.drawable.ic_setting_camera_gray);
        ((TextView) layoutCamera.findViewById(R.id.tv_title)).setText(getString(R.string.setting_camera_title));
        cameraSwitch = layoutCamera.findViewById(R.id.setting_switch);
        cameraSwitch.setVisibility(View.VISIBLE);
        // Turning the switch on needs overlay permission first and camera permission second. When
        // either is missing, setChecked(false) runs this listener again with isChecked false. That
        // pass takes the close branch, closes the controller, logs camera_close_click and posts
        // CameraStateChangedEvent, and only after that does the outer pass start the permission
        // request and return.
        cameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!PermissionHelper.canDrawOverlays(activity)) {
                        cameraSwitch.setChecked(false);
                        requestOverlayPermission();
                        return;
                    } else {
                        if (!PermissionHelper.hasPermissions(activity.getApplicationContext(), new String[] {Manifest.permission.CAMERA})) {
                            cameraSwitch.setChecked(false);
                            // pref_camera_key is only set to true in onPermissionDenied, when the
                            // system will not ask again. Once it is true, this path shows the
                            // denied dialog and no longer asks the system for the camera
                            // permission.
                            boolean cameraDenied = (Boolean) PrefUtils.getPref(activity.getApplicationContext(),
                                    "pref_camera_key", false);
                            if (cameraDenied) {
                                PermissionHelper.showPermissionDeniedDialog(activity,
                                        getString(R.string.request_permission_camera_dialog_des));
                                EventLogger.logEvent(getActivity(), "launch_setting_for_camera");
                            } else {
                                PermissionHelper.requestPermissions(SettingsFragment.this, REQUEST_CAMERA_PERMISSION,
                                        Manifest.permission.CAMERA);
                                EventLogger.logEvent(getActivity(), "permission_camera_request");
                            }
                            return;
                        }

                    }
                }

                // Reached only when the user turned the switch off, or when both permissions are
                // already held. The open branch and the close branch each post
                // CameraStateChangedEvent after changing the controller.
                if (isChecked) {
                    EventLogger.logEvent(activity.getApplicationContext(),
                            "camera_open_click");
                    CameraController.getInstance(activity.getApplicationContext()).open();
                }
                else {
                    EventLogger.logEvent(activity.getApplicationContext(),
                            "camera_close_click");
                    CameraController.getInstance(activity.getApplicationContext()).close();
                }
                EventBus.getDefault().post(new CameraStateChangedEvent());
            }
        });

        //setting float window
        RelativeLayout settingFloat = root.findViewById(R.id.float_window);
        floatWindowSwitch = settingFloat.findViewById(R.id.setting_switch);
        floatWindowSwitch.setVisibility(View.VISIBLE);

        final ImageView iconImage = (ImageView) settingFloat.findViewById(R.id.iv_icon);
        iconImage.setImageResource(R.drawable.ic_setting_window_gray);
        iconImage.setVisibility(View.VISIBLE);

        ((TextView) settingFloat.findViewById(R.id.tv_title)).setText(getString(R.string.setting_float_title));
        TextView descFloat = (TextView) settingFloat.findViewById(R.id.tv_desc);
        descFloat.setText(getString(R.string.setting_float_des));
        descFloat.setVisibility(View.VISIBLE);

        // isPressed is true only while the user is touching the switch. Calls to setChecked from
        // refreshPermissionState therefore do not open settings. A user toggle in either direction
        // opens the overlay settings screen, and the switch state itself is not stored: it is
        // reset from canDrawOverlays when that screen returns.
        floatWindowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (floatWindowSwitch.isPressed()) {
                    requestOverlayPermission();
                }
            }
        });

        //setting resolution
        RelativeLayout settingVideoResolution = root.findViewById(R.id.resolution);
        ((ImageView) settingVideoResolution.findViewById(R.id.iv_icon))
                .setImageResource(R.drawable.ic_setting_hdr_gray);
        ((TextView) settingVideoResolution.findViewById(R.id.tv_title)).setText(
                getString(R.string.setting_video_resolution));
        resolutionText = (TextView) settingVideoResolution.findViewById(R.id.tv_selected_desc);
        // getVideoResolutionWidth may write all three resolution preferences on first use.
        // applyDefaultResolution at the end of initViews may then replace this label with 720P.
        resolutionText.setText(getVideoResolutionWidth() + "P");
        resolutionText.setVisibility(View.VISIBLE);
        settingVideoResolution.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResolutionDialog();
            }
        });

        //setting quality
        RelativeLayout settingVideoQuality = root.findViewById(R.id.quality);
        TextView textViewTitle = settingVideoQuality.findViewById(R.id.tv_title);
        ((ImageView) settingVideoQuality.findViewById(R.id.iv_icon))
                .setImageResource(R.drawable.ic_setting_mbps_gray);
        textViewTitle.setText(getString(R.string.setting_video_quality));
        TextView settingDesc = settingVideoQuality.findViewById(R.id.tv_desc);
        settingDesc.setText(getString(R.string.setting_video_quality_desc));
        settingDesc.setVisibility(View.VISIBLE);
        qualityText = settingVideoQuality.findViewById(R.id.tv_selected_desc);
        Integer defaultQuality = (Integer) PrefUtils.getPref(
                activity.getApplicationContext(), "pref_video_quality_key",
                5242880);
        // The bitrate is stored in bits per second as a multiple of 1024 × 1024. The default
        // 5242880 is 5 × 1024 × 1024 and displays as 5Mbps; 1572864, which is 1.5 × 1024 × 1024,
        // displays as 1.5Mbps.
        qualityText.setText(new DecimalFormat("0.#").format(defaultQuality / 1024f / 1024) + "Mbps");
        qualityText.setVisibility(View.VISIBLE);
        settingVideoQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQualityDialog();
            }
        });

        //setting frame rate
        RelativeLayout settingFrameRate = root.findViewById(R.id.frame_rate);
        ((ImageView) settingFrameRate.findViewById(R.id.iv_icon))
                .setImageResource(R.drawable.ic_setting_fps_gray);
        ((TextView) settingFrameRate.findViewById(R.id.tv_title)).setText(getString(R.string.setting_video_frame_rate));
        TextView frameRateDesc = settingFrameRate.findViewById(R.id.tv_desc);
        frameRateText = settingFrameRate.findViewById(R.id.tv_selected_desc);
        frameRateDesc.setText(getString(R.string.setting_video_frame_rate_desc));
        // Reads the frame rate with a default of 30. The picker stores this value and its radio
        // index together under separate keys.
        Integer defaultFrameRate = (Integer) PrefUtils.getPref(
                activity, "pref_video_frame_key",
                30);
        frameRateText.setText(defaultFrameRate + "fps");
        frameRateDesc.setVisibility(View.VISIBLE);
        frameRateText.setVisibility(View.VISIBLE);
        settingFrameRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFrameRateDialog();
            }
        });

        //setting audio
        RelativeLayout settingAudio = root.findViewById(R.id.audio);
        ((ImageView) settingAudio.findViewById(R.id.iv_icon))
                .setImageResource(R.drawable.ic_setting_audio_gray);
        ((TextView) settingAudio.findViewById(R.id.tv_title)).setText(getString(R.string.setting_video_audio));
        TextView audioDesc = (TextView) settingAudio.findViewById(R.id.tv_desc);
        audioDesc.setText(getString(R.string.setting_video_audio_desc));
        audioDesc.setVisibility(View.VISIBLE);
        audioSwitch = settingAudio.findViewById(R.id.setting_switch);
        // The audio switch starts from pref_enable_audio_key, which defaults to true. The listener
        // below writes on every change, including changes made through setChecked from
        // RefreshRecordAudioUI, which write back the same value they read.
        audioSwitch.setChecked((Boolean) PrefUtils.getPref(activity.getApplicationContext(),
                "pref_enable_audio_key", true));
        audioSwitch.setVisibility(View.VISIBLE);
        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.putPref(activity.getApplicationContext(), "pref_enable_audio_key", isChecked);
                if (isChecked) {
                    EventLogger.logEvent(activity, "recordaudio_enabled");
                }
                else {
                    EventLogger.logEvent(activity, "recordaudio_disabled");
                }
            }
        });

        //setting location
        RelativeLayout settingLocation = root.findViewById(R.id.location);
        ((ImageView) settingLocation.findViewById(R.id.iv_icon))
                .setImageResource(R.drawable.ic_setting_iocation_gray);
        TextView locationTitle = settingLocation.findViewById(R.id.tv_title);
        TextView locationDesc = settingLocation.findViewById(R.id.tv_selected_desc);
        locationDesc.setText(getString(R.string.internal_storage));
        locationDesc.setVisibility(View.VISIBLE);
        locationTitle.setText(getString(R.string.setting_video_location));
        settingLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With every storage permission held, the row opens FileManagerSDActivity.
                // Otherwise it only posts RequestSDPermission, leaving the request to whichever
                // subscriber handles that event.
                if (PermissionHelper.hasPermissions(activity, PermissionHelper.STORAGE_PERMISSIONS)) {
                    Intent intent = new Intent(activity, FileManagerSDActivity.class);
                    startActivity(intent);
                } else {
                    EventBus.getDefault().post(new RequestSDPermission());
                }
            }
        });

        //setting record mode
        RelativeLayout recordMode = root.findViewById(R.id.record_mode);
        ((ImageView) recordMode.findViewById(R.id.iv_icon))
                .setImageResource(R.drawable.ic_setting_mode_gray);
        ((TextView) recordMode.findViewById(R.id.tv_title)).setText(getString(R.string.record_mode_title));
        recordModeText = (TextView) recordMode.findViewById(R.id.tv_selected_desc);
        recordModeText.setVisibility(View.VISIBLE);
        // The label follows pref_record_mode: 1 shows basics and 0 shows standard. Any other
        // stored value leaves the label text from the layout. The picker's radio index is kept
        // under a different key, pref_record_mode_selected_key.
        Integer storedRecordMode = (Integer) PrefUtils.getPref(getContext(), "pref_record_mode", 0);
        if (storedRecordMode == 1) {
            recordModeText.setText(getString(R.string.record_mode_basics));
        } else if (storedRecordMode == 0) {
            recordModeText.setText(getString(R.string.record_mode_standard));
        }
        recordModeText.setVisibility(View.VISIBLE);
        recordMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecordModeDialog();
            }
        });

        //hide suspension
        RelativeLayout hideSuspension = root.findViewById(R.id.hide_suspension);
        ((ImageView) hideSuspension.findViewById(R.id.iv_icon))
                .setImageResource(R.drawable.ic_setting_windowclose_gray);
        ((TextView) hideSuspension.findViewById(R.id.tv_title)).setText(getString(R.string.setting_video_hide_suspension));
        hideSuspensionSwitch = hideSuspension.findViewById(R.id.setting_switch);
        hideSuspensionSwitch.setChecked((Boolean) PrefUtils.getPref(activity.getApplicationContext(),
                "pref_hide_suspension_key", false));
        hideSuspensionSwitch.setVisibility(View.VISIBLE);
        // Only the off direction acts right away, by asking FloatWindowManager to show the float
        // views again. Turning the switch on just stores the flag, so hiding is left to code that
        // reads pref_hide_suspension_key.
        hideSuspensionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.putPref(activity.getApplicationContext(),
                        "pref_hide_suspension_key", isChecked);
                if (isChecked) {
                    EventLogger.logEvent(activity,
                            "hide_floating_window_enabled");
                }
                else {
                    FloatWindowManager.getInstance(activity.getApplicationContext()).showFloatViews(true);
                    EventLogger.logEvent(activity,
                            "hide_floating _window_unenabled");
                }
            }
        });

        //shake
        RelativeLayout shake = root.findViewById(R.id.shake);
        ((ImageView) shake.findViewById(R.id.iv_icon))
                .setImageResource(R.drawable.ic_setting_shake_gray);
        ((TextView) shake.findViewById(R.id.tv_title)).setText(getString(R.string.setting_video_shake));
        SwitchCompat shakeSwitch = shake.findViewById(R.id.setting_switch);
        // Defaults to false. The switch is set before its listener is attached, so restoring the
        // stored state here neither logs nor writes.
        Boolean shakeStatus = (Boolean) PrefUtils.getPref(activity.getApplicationContext(),
                "pref_enable_shake_key", false);
        if (shakeStatus) {
            shakeSwitch.setChecked(true);
        }else {
            shakeSwitch.setChecked(false);
        }
        shakeSwitch.setVisibility(View.VISIBLE);
        shakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    EventLogger.logEvent(activity,"shake_open");
                }else{
                    EventLogger.logEvent(activity,"shake_close");
                }
                PrefUtils.putPref(activity.getApplicationContext(),
                        "pref_enable_shake_key", isChecked);
            }
        });

        //setting not close app
        RelativeLayout settingNotApp = root.findViewById(R.id.setting_app);
        // The row is hidden with GONE but is still fully wired. Its switch reads and writes
        // pref_enable_notification_key, which defaults to true, and logs only when turned on.
        settingNotApp.setVisibility(View.GONE);
        ((TextView) settingNotApp.findViewById(R.id.tv_title)).setText(
                getString(R.string.setting_video_suspension_setting));
        TextView settingNotAppDesc = (TextView) settingNotApp.findViewById(R.id.tv_desc);
        SwitchCompat settingNotAppSwitch =  settingNotApp.findViewById(R.id.setting_switch);
        settingNotAppDesc.setText(getString(R.string.setting_video_suspension_setting_desc));
        settingNotAppSwitch.setChecked((Boolean) PrefUtils.getPref(activity.getApplicationContext(),
                "pref_enable_notification_key", true));
        settingNotAppDesc.setVisibility(View.VISIBLE);
        settingNotAppSwitch.setVisibility(View.VISIBLE);
        settingNotAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.putPref(activity.getApplicationContext(), "pref_enable_notification_key",
                        isChecked);
                if (isChecked) {
                    EventLogger.logEvent(activity, "not_close_app_enabled");
                }
            }
        });

        //setting count down
        RelativeLayout settingCountDown = root.findViewById(R.id.count_down);
        ((ImageView) settingCountDown.findViewById(R.id.iv_icon))
                .setImageResource(R.drawable.ic_setting_countdown_gray);
        ((TextView) settingCountDown.findViewById(R.id.tv_title)).setText(
                getString(R.string.setting_video_count_down));
        TextView countDownDesc = (TextView) settingCountDown.findViewById(R.id.tv_desc);
        countDownDesc.setText(R.string.setting_video_count_down_desc);
        countDownDesc.setVisibility(View.VISIBLE);
        countDownText = (TextView) settingCountDown.findViewById(R.id.tv_selected_desc);
        // The countdown defaults to 3 seconds. A value of 0 shows the count_down_dialog_none
        // string and anything else shows the number with an s, so 5 becomes "5s".
        // RefreshCountDownNumUI and the picker repeat the same formatting.
        Integer downNum = (Integer) PrefUtils.getPref(activity.getApplicationContext(),
                "pref_count_down_key", 3);
        String downNumStr;
        if (downNum == 0) {
            downNumStr = activity.getResources().getString(R.string.count_down_dialog_none);
        } else {
            downNumStr = String.valueOf(downNum) + "s";
        }
        countDownText.setText(downNumStr);
        countDownText.setVisibility(View.VISIBLE);
        settingCountDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountDownDialog();
            }
        });

        //setting FAQ
        RelativeLayout settingFAQ = root.findViewById(R.id.faq);
        settingFAQ.findViewById(R.id.iv_guide).setVisibility(View.VISIBLE);
        ((ImageView) settingFAQ.findViewById(R.id.iv_icon))
                .setImageResource(R.drawable.ic_setting_faq_gray);
        ((TextView) settingFAQ.findViewById(R.id.tv_title)).setText(getString(R.string.setting_video_faq));
        settingFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FaqActivity.class);
                startActivity(intent);
                EventLogger.logEvent(activity, "FAQ_click");
            }
        });

        //setting feedback
        RelativeLayout settingFeedback = root.findViewById(R.id.feedback);
        settingFeedback.findViewById(R.id.iv_guide).setVisibility(View.VISIBLE);
        ((ImageView) settingFeedback.findViewById(R.id.iv_icon))
                .setImageResource(R.drawable.ic_setting_feedback_gray);
        ((TextView) settingFeedback.findViewById(R.id.tv_title)).setText(
                getString(R.string.setting_video_feedback));
        settingFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ReportErrorInfoActivity.class);
                startActivity(intent);
                EventLogger.logEvent(activity, "feedback_click");
            }
        });

        //setting rate us
        RelativeLayout settingRateUs = root.findViewById(R.id.rate);
        settingRateUs.findViewById(R.id.iv_guide).setVisibility(View.VISIBLE);
        ((ImageView) settingRateUs.findViewById(R.id.iv_icon))
                .setImageResource(R.drawable.ic_setting_rateus_gray);
        ((TextView) settingRateUs.findViewById(R.id.tv_title)).setText(
                getResources().getString(R.string.setting_video_rate_us));
        settingRateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateUsHelper.openRateUs(getContext());
                EventLogger.logEvent(activity, "about_rate_us");
            }
        });

        //setting about
        RelativeLayout settingAbout = root.findViewById(R.id.about);
        settingAbout.findViewById(R.id.iv_guide).setVisibility(View.VISIBLE);
        ((ImageView) settingAbout.findViewById(R.id.iv_icon))
                .setImageResource(R.drawable.ic_setting_about_gray);
        ((TextView) settingAbout.findViewById(R.id.tv_title)).setText(R.string.setting_video_about);
        settingAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AboutActivity.class);
                startActivity(intent);
            }
        });

        recommendList = (ListView) root.findViewById(R.id.recommend_list);
        // The recommended-apps list and its click handling exist only for users who are not
        // ad-free. fitListViewHeight must run after setAdapter because it measures rows through
        // the adapter.
        if (!ProStatus.isAdFree(activity)) {
            recommendList.setOnItemClickListener(this);

            recommendAdapter = new RecommendAdapter(getContext());
            recommendAdapter.setItems(RecommendAppHelper.getUninstalledRecommendApps(getContext(), true));
            recommendList.setAdapter(recommendAdapter);
            fitListViewHeight(recommendList);
        }

        applyDefaultResolution();

        refreshPermissionState();
    }

    /**
     * True only when all four conditions hold: the user has no purchase, has no subscription, the
     * current version code is not above the first-install version code, and the stored index is 0
     * (the 1080p slot). For example, a non-paying user with first install 50, current version 50
     * and index 0 gets true and is pushed back to 720p. After an update to 51, the result is
     * false.
     */
    private boolean isDefaultResolutionNeeded(int resIndex) {
        boolean isLowSdkVersion = VersionChecker.getCurrentVersionCode(activity) <= VersionChecker.getFirstInstallVersionCode(activity);
        if (!ProStatus.isPurchased(activity) && !ProStatus.isSubscribed(activity)
                && isLowSdkVersion && resIndex == 0) {
            return true;
        }

        return false;
    }

    /**
     * A view can have only one parent, so the ad view is detached from any previous parent before
     * being added. The container is emptied so it holds just this ad. The 100 ms post both reveals
     * the container and starts the enter animation. Any exception is printed and swallowed.
     */
    private void attachNativeAd(View adView) {
        try {
            if (nativeAdContainer == null || adView == null) {
                return;
            }
            ViewGroup parentView = (ViewGroup) adView.getParent();
            if (parentView != null) {
                parentView.removeView(adView);
            }

            nativeAdContainer.removeAllViews();
            nativeAdContainer.addView(adView);

            // The runnable can fire after teardown. startAdEnterAnimation checks isActivityGone
            // before animating.
            nativeAdContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nativeAdContainer.setVisibility(View.VISIBLE);
                    startAdEnterAnimation();
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the rule in isDefaultResolutionNeeded to the stored index, which defaults to 1. When
     * the rule holds, it rewrites index 1 with 720 × 1280 and updates the label to 720P. A missing
     * activity or any exception leaves the preferences untouched.
     */
    private void applyDefaultResolution() {
        try {
            if (activity == null) {
                return;
            }

            int resIndex = (Integer)PrefUtils.getPref(activity.getApplicationContext(),
                    "pref_video_resolution_selected_item_key", 1);
            if (isDefaultResolutionNeeded(resIndex)) {
                if (resolutionText != null) {
                    String selectedItem = String.valueOf(720) + "P";
                    resolutionText.setText(selectedItem);
                }
                PrefUtils.putPref(activity.getApplicationContext(), "pref_video_resolution_selected_item_key",
                        1);
                PrefUtils.putPref(activity.getApplicationContext(), "pref_video_resolution_width_key",
                        720);
                PrefUtils.putPref(activity.getApplicationContext(), "pref_video_resolution_height_key",
                        1280);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early until initViews has bound both views, because EventBus or onActivityResult can
     * call it at any time. The float switch mirrors canDrawOverlays, and the isPressed check in
     * its listener keeps these setChecked calls from opening settings. The button reads allow when
     * usage access is already granted and enable when it is not.
     */
    private void refreshPermissionState() {
        if (floatWindowSwitch == null || permissionButton == null) {
            return;
        }

        if (PermissionHelper.canDrawOverlays(activity.getApplicationContext())) {
            floatWindowSwitch.setChecked(true);
        } else {
            floatWindowSwitch.setChecked(false);
        }

        int id = (hasUsageStatsPermission() ? R.string.request_permission_allow
                : R.string.request_permission_enable);
        permissionButton.setText(getString(id));
    }

    private Dialog dialog = null;

    /**
     * One Dialog instance is shared by every settings picker. Each show call replaces its content
     * view and its dismiss listener, so only the last picker's listener runs on dismiss. onDestroy
     * dismisses it and clears the field, dropping the instance tied to the old activity.
     */
    private Dialog getDialog() {
        if (dialog == null) {
            dialog = new Dialog(activity, R.style.dialog);
        }
        return dialog;
    }

    /**
     * The saved index is clamped to the six radio slots, 0 for 1080 down to 5 for 240, with 6 or
     * more falling back to 1. The same 1080 rule used by applyDefaultResolution also applies here.
     * The preselection happens before the change listener is attached, so it stores nothing.
     */
    private void showResolutionDialog() {
        View dialogView = View.inflate(activity.getApplicationContext(), R.layout.setting_video_resolution_dialog, null);
        if (dialogView == null) {
            return;
        }

        final Dialog resolutionDialog = getDialog();
        resolutionDialog.setContentView(dialogView);
        applyDialogLayout(resolutionDialog);
        resolutionDialog.setCanceledOnTouchOutside(true);
        resolutionDialog.show();

        RadioGroup group = (RadioGroup) dialogView.findViewById(R.id.rg_count);
        Integer resPosition = (Integer) PrefUtils.getPref(activity.getApplicationContext(),
                "pref_video_resolution_selected_item_key", 1);
        if (resPosition >= 6) {
            resPosition = 1;
        }
        if (isDefaultResolutionNeeded(resPosition)) {
            resPosition = 1;
        }
        RadioButton radioButtonChoice = (RadioButton) group.getChildAt(resPosition);
        if (radioButtonChoice != null) {
            radioButtonChoice.setChecked(true);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                int videoWidth = 720;
                int videoHeight = 1280;
                int selectedItem = 1;
                boolean showToast = false;

                // The 720 button has no case and keeps the defaults 720 × 1280 at index 1.
                // Choosing 1080 without a purchase or subscription closes the dialog, opens
                // billing and returns before any preference is written, so the stored resolution
                // does not change.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rb_resolution_1080:
                        if (!ProStatus.isPurchased(activity)
                                && !ProStatus.isSubscribed(activity)) {
                            resolutionDialog.dismiss();
                            openBilling1080pPage();
                            showToast = true;
                        } else {
                            videoWidth = 1080;
                            videoHeight = 1920;
                            selectedItem = 0;
                        }
                        break;
                    case R.id.rb_resolution_540:
                        videoWidth = 540;
                        videoHeight = 960;
                        selectedItem = 2;
                        break;
                    case R.id.rb_resolution_480:
                        videoWidth = 480;
                        videoHeight = 854;
                        selectedItem = 3;
                        break;
                    case R.id.rb_resolution_360:
                        videoWidth = 360;
                        videoHeight = 640;
                        selectedItem = 4;
                        break;
                    case R.id.rb_resolution_240:
                        videoWidth = 240;
                        videoHeight = 320;
                        selectedItem = 5;
                        break;
                }

                if (showToast) {
                    return;
                }

                // Persists index, width and height together. The label and later dialogs read
                // these three keys as one setting.
                if (resolutionText != null) {
                    resolutionText.setText(videoWidth + "P");
                }
                PrefUtils.putPref(activity.getApplicationContext(),
                        "pref_video_resolution_selected_item_key", selectedItem);
                PrefUtils.putPref(activity.getApplicationContext(),
                        "pref_video_resolution_width_key", videoWidth);
                PrefUtils.putPref(activity.getApplicationContext(),
                        "pref_video_resolution_height_key", videoHeight);
            }
        });
        dialogView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                resolutionDialog.dismiss();
            }
        });

        // Runs however the dialog closes: the close button, a touch outside, or the 1080 billing
        // path. It logs the resolution that is now stored, for example
        // videoresolution_changed_540_960. Since the Dialog is shared, this replaces any listener
        // an earlier picker set.
        resolutionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                int videoWidth = (Integer) PrefUtils.getPref(activity.getApplicationContext(),
                        "pref_video_resolution_width_key",
                        720);
                int videoHeight = (Integer) PrefUtils.getPref(activity.getApplicationContext(),
                        "pref_video_resolution_height_key",
                        1280);
                String key = "videoresolution_changed_"
                        + String.valueOf(videoWidth)
                        + "_" + String.valueOf(videoHeight);
                EventLogger.logEvent(activity, key);
            }
        });
    }

    /**
     * The extras tell the billing screen that it was opened from the 1080p choice and whether the
     * user already subscribes. A failure to start it is printed and ignored.
     */
    private void openBilling1080pPage() {
        try {
            Intent intent = new Intent();
            intent.setClass(activity, BillingActivity.class);
            intent.putExtra("extra_from", "resolution_1080p");
            boolean isSub = ProStatus.isSubscribed(activity);
            intent.putExtra("extra_is_sub", isSub);

            startActivity(intent);
            EventLogger.logEvent(activity, "click_1080p");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored index defaults to 2, the 5 Mbps slot. Indices run from 0 for 12 Mbps down to 7
     * for 1 Mbps. The preselection comes before the listener, so reopening the picker writes
     * nothing until the user picks.
     */
    private void showQualityDialog() {
        View dialogView = View.inflate(activity.getApplicationContext(), R.layout.setting_video_quality_dialog, null);
        if (dialogView == null) {
            return;
        }
        final Dialog qualityDialog = getDialog();
        qualityDialog.setContentView(dialogView);
        applyDialogLayout(qualityDialog);
        qualityDialog.setCanceledOnTouchOutside(true);
        qualityDialog.show();

        RadioGroup group = (RadioGroup) dialogView.findViewById(R.id.rg_count);
        Integer qualityPosition = (Integer) PrefUtils.getPref(activity.getApplicationContext(),
                "pref_video_quality_selected_item_key", 2);
        RadioButton radioButtonChoice = (RadioButton) group.getChildAt(qualityPosition);
        if (radioButtonChoice != null) {
            radioButtonChoice.setChecked(true);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every value is a multiple of 1024 × 1024 bits per second. For example,
                // rb_quality_1_5 stores 1572864 at index 6, shows 1.5Mbps and later logs
                // videoquality_changed_1572864. The 12 Mbps case leaves the index at its initial
                // 0.
                int quality = 5 * 1024 * 1024;
                int selectedItem = 0;
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rb_quality_12:
                        quality = 12 * 1024 * 1024;
                        break;
                    case R.id.rb_quality_8:
                        quality = 8 * 1024 * 1024;
                        selectedItem = 1;
                        break;
                    case R.id.rb_quality_5:
                        quality = 5 * 1024 * 1024;
                        selectedItem = 2;
                        break;
                    case R.id.rb_quality_4:
                        quality = 4 * 1024 * 1024;
                        selectedItem = 3;
                        break;
                    case R.id.rb_quality_3:
                        quality = 3 * 1024 * 1024;
                        selectedItem = 4;
                        break;
                    case R.id.rb_quality_2:
                        quality = 2 * 1024 * 1024;
                        selectedItem = 5;
                        break;
                    case R.id.rb_quality_1_5:
                        quality = 1572864;
                        selectedItem = 6;
                        break;
                    case R.id.rb_quality_1:
                        quality = 1024 * 1024;
                        selectedItem = 7;
                        break;
                }

                if (qualityText != null) {
                    qualityText.setText(new DecimalFormat("0.#").format(quality / 1024f / 1024) + "Mbps");
                }
                PrefUtils.putPref(activity.getApplicationContext(),
                        "pref_video_quality_selected_item_key", selectedItem);

                PrefUtils.putPref(activity.getApplicationContext(),
                        "pref_video_quality_key", quality);
            }
        });
        dialogView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                qualityDialog.dismiss();
            }
        });

        qualityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                Integer quality = (Integer) PrefUtils.getPref(activity.getApplicationContext(),
                        "pref_video_quality_key", 5242880);

                String key = "videoquality_changed_" + quality;
                EventLogger.logEvent(activity, key);
            }
        });
    }

    /**
     * The stored index defaults to 3, the 30 fps slot. Indices 0 to 8 follow the buttons from 60
     * fps down to 5 fps, and each case sets both the rate and its index.
     */
    private void showFrameRateDialog() {
        View dialogView = View.inflate(activity.getApplicationContext(), R.layout.setting_video_frame_rate_dialog, null);
        if (dialogView == null) {
            return;
        }

        final Dialog frameRateDialog = getDialog();
        frameRateDialog.setContentView(dialogView);
        applyDialogLayout(frameRateDialog);
        frameRateDialog.setCanceledOnTouchOutside(true);
        frameRateDialog.show();

        RadioGroup group = (RadioGroup) dialogView.findViewById(R.id.rg_count);
        Integer framePosition = (Integer) PrefUtils.getPref(activity.getApplicationContext(),
                "pref_video_frame_selected_item_key", 3);
        RadioButton radioButtonChoice = (RadioButton) group.getChildAt(framePosition);
        if (radioButtonChoice != null) {
            radioButtonChoice.setChecked(true);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                int videoRate = 30;
                int selectedItem = 0;
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rb_frame_60:
                        videoRate = 60;
                        selectedItem = 0;
                        break;
                    case R.id.rb_frame_50:
                        videoRate = 50;
                        selectedItem = 1;
                        break;
                    case R.id.rb_frame_40:
                        videoRate = 40;
                        selectedItem = 2;
                        break;
                    case R.id.rb_frame_30:
                        videoRate = 30;
                        selectedItem = 3;
                        break;
                    case R.id.rb_frame_25:
                        videoRate = 25;
                        selectedItem = 4;
                        break;
                    case R.id.rb_frame_20:
                        videoRate = 20;
                        selectedItem = 5;
                        break;
                    case R.id.rb_frame_15:
                        videoRate = 15;
                        selectedItem = 6;
                        break;
                    case R.id.rb_frame_10:
                        videoRate = 10;
                        selectedItem = 7;
                        break;
                    case R.id.rb_frame_5:
                        videoRate = 5;
                        selectedItem = 8;
                        break;
                }

                // The label shows the rate with fps appended, so 25 becomes "25fps". The dismiss
                // listener later logs framerate_changed_25.
                if (frameRateText != null) {
                    frameRateText.setText(videoRate + "fps");
                }
                PrefUtils.putPref(activity.getApplicationContext(),
                        "pref_video_frame_selected_item_key", selectedItem);

                PrefUtils.putPref(activity.getApplicationContext(),
                        "pref_video_frame_key", videoRate);
            }
        });
        dialogView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                frameRateDialog.dismiss();
            }
        });

        frameRateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                Integer frameRate = (Integer) PrefUtils.getPref(activity.getApplicationContext(),
                        "pref_video_frame_key", 30);
                String key = "framerate_changed_" + frameRate;
                EventLogger.logEvent(activity, key);
            }
        });
    }

    /**
     * The stored index defaults to 1, the 3-second slot. The 3-second button has no case and keeps
     * num 3 at index 1. None maps to 0 at index 0, 5 maps to index 2 and 10 maps to index 3. The
     * dismiss log follows the stored value, such as countdown_0.
     */
    private void showCountDownDialog() {
        View dialogView = View.inflate(activity.getApplicationContext(), R.layout.setting_count_down_dialog, null);
        if (dialogView == null) {
            return;
        }
        final Dialog countDownDialog = getDialog();
        countDownDialog.setContentView(dialogView);
        applyDialogLayout(countDownDialog);
        countDownDialog.setCanceledOnTouchOutside(true);
        countDownDialog.show();

        RadioGroup group = (RadioGroup) dialogView.findViewById(R.id.rg_count);
        Integer countPosition = (Integer) PrefUtils.getPref(activity.getApplicationContext(),
                "pref_count_down_selected_item_key", 1);
        RadioButton radioButtonChoice = (RadioButton) group.getChildAt(countPosition);
        if (radioButtonChoice != null) {
            radioButtonChoice.setChecked(true);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                int num = 3;
                int selectedItem = 1;
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rb_none:
                        num = 0;
                        selectedItem = 0;
                        break;
                    case R.id.rb_5:
                        num = 5;
                        selectedItem = 2;
                        break;
                    case R.id.rb_10:
                        num = 10;
                        selectedItem = 3;
                        break;
                }

                if (countDownText != null) {
                    if (num == 0) {
                        countDownText.setText(activity.getResources().getString(R.string.count_down_dialog_none));
                    } else {
                        countDownText.setText(String.valueOf(num) + "s");
                    }
                }
                PrefUtils.putPref(activity.getApplicationContext(),
                        "pref_count_down_selected_item_key", selectedItem);

                PrefUtils.putPref(activity.getApplicationContext(),
                        "pref_count_down_key", num);
            }
        });
        dialogView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                countDownDialog.dismiss();
            }
        });

        countDownDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                Integer downNum = (Integer) PrefUtils.getPref(activity.getApplicationContext(),
                        "pref_count_down_key", 3);

                String key = "countdown_" + String.valueOf(downNum);
                EventLogger.logEvent(activity, key);
            }
        });
    }

    private void showRecordModeDialog() {
        View dialogView = View.inflate(activity.getApplicationContext(), R.layout.setting_record_mode_dialog, null);
        if (dialogView == null) {
            return;
        }
        final Dialog recordModeDialog = getDialog();
        recordModeDialog.setContentView(dialogView);
        applyDialogLayout(recordModeDialog);
        recordModeDialog.setCanceledOnTouchOutside(true);
        recordModeDialog.show();

        RadioGroup group = (RadioGroup) dialogView.findViewById(R.id.rg_mode);
        Integer countPosition = (Integer) PrefUtils.getPref(activity.getApplicationContext(),
                "pref_record_mode_selected_key", 0);
        RadioButton radioButtonChoice = (RadioButton) group.getChildAt(countPosition);
        if (radioButtonChoice != null) {
            radioButtonChoice.setChecked(true);
        }
        // The basics button and the tv_mode_basics id both store mode 1 with radio index 2. Any
        // other checked id stores mode 0 with index 0. The label below and the initViews label
        // both read pref_record_mode, while the preselection reads the index key.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                int recordModeVal = 0;
                int selectedItem = 2;
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rb_mode_basics:
                    case R.id.tv_mode_basics:
                        recordModeVal = 1;
                        break;
                    default:
                        selectedItem = 0;
                        break;
                }

                if (recordModeText != null) {
                    if (recordModeVal == 0) {
                        recordModeText.setText(activity.getResources().getString(R.string.record_mode_standard));
                    } else if (recordModeVal == 1) {
                        recordModeText.setText(activity.getResources().getString(R.string.record_mode_basics));
                    }
                }
                PrefUtils.putPref(activity.getApplicationContext(),
                        "pref_record_mode_selected_key", selectedItem);

                PrefUtils.putPref(activity.getApplicationContext(),
                        "pref_record_mode", recordModeVal);
            }
        });
        dialogView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                recordModeDialog.dismiss();
            }
        });

        recordModeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                Integer modeVal = (Integer) PrefUtils.getPref(activity.getApplicationContext(),
                        "pref_record_mode", 0);
                String key = "record_mode_" + String.valueOf(modeVal);
                EventLogger.logEvent(activity, key);
            }
        });
    }


    /**
     * A stored width is returned as is. On first use, the width comes from the screen height in
     * landscape or the screen width in portrait, is capped at 720, and is snapped to a known size.
     * Any width not listed becomes 720 × 1280. For example, 1440 gives 720 at index 1, 480 gives
     * 480 × 854 at index 3, and 600 falls to the default 720. All three keys are then stored, so
     * later calls return at the first check.
     */
    private int getVideoResolutionWidth() {
        int width = (Integer) PrefUtils.getPref(activity.getApplicationContext(),
                "pref_video_resolution_width_key", -1);
        if (width != -1) {
            return width;
        }

        if (DisplayUtils.isLandscape(activity.getApplicationContext())) {
            width = DisplayUtils.getScreenHeight(activity.getApplicationContext());
        } else {
            width = DisplayUtils.getScreenWidth(activity.getApplicationContext());
        }

        if (width > 720) {
            width = 720;
        }

        int height = 1280;

        int selectPosition = 1;
        switch (width) {
            case 1080:
                selectPosition = 0;
                height = 1920;
                break;
            case 720:
                selectPosition = 1;
                height = 1280;
                break;
            case 540:
                selectPosition = 2;
                height = 960;
                break;
            case 480:
                selectPosition = 3;
                height = 854;
                break;
            case 360:
                selectPosition = 4;
                height = 640;
                break;
            case 240:
                selectPosition = 5;
                height = 320;
                break;
            default:
                width = 720;
                height = 1280;
                selectPosition = 1;
        }
        PrefUtils.putPref(activity.getApplicationContext(), "pref_video_resolution_selected_item_key", selectPosition);
        PrefUtils.putPref(activity.getApplicationContext(), "pref_video_resolution_width_key", width);
        PrefUtils.putPref(activity.getApplicationContext(), "pref_video_resolution_height_key", height);
        return width;
    }

    /**
     * Opens this package's overlay permission screen, whose result comes back to onActivityResult
     * under REQUEST_OVERLAY_PERMISSION. On MIUI or Flyme, a full-width custom toast is shown at
     * the top over that screen. If starting the intent throws, the app details settings screen is
     * opened instead with the same request code.
     */
    private void requestOverlayPermission() {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getActivity().getApplicationContext().getPackageName()));
            startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);

            //MIUI, FLYME:
            if (RomUtil.isMiui() || RomUtil.isFlyme()) {
                View toastRoot = View.inflate(activity.getApplicationContext(),
                        R.layout.custom_toast_system_draw, null);
                if (toastRoot == null) {
                    return;
                }
                ToastCompat toast = ToastCompat.makeText(activity.getApplicationContext(),
                        "", Toast.LENGTH_LONG);
                toast.setView(toastRoot);
                toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
                toast.show();
                return;
            }
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getActivity().getApplicationContext().getPackageName(), null));
                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
            } catch (Exception e1) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks AppOpsManager about the GET_USAGE_STATS operation for this app's uid and package. Only
     * MODE_ALLOWED counts as granted; any other mode, or any exception such as a missing package
     * entry, gives false.
     */
    private boolean hasUsageStatsPermission() {
        try {
            Context context = getActivity().getApplicationContext();
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);

            return (appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The isRegistered guard makes repeated calls harmless, since EventBus throws when the same
     * subscriber registers twice.
     */
    private void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Only the usage-access row is registered with this listener. It opens the usage access
     * settings list and shows a custom full-width toast at the bottom. The return lands in
     * onActivityResult under REQUEST_USAGE_STATE_PERMISSION. A null view or any other id does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.rl_info_permission: {
                try {
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivityForResult(intent, REQUEST_USAGE_STATE_PERMISSION);

                    View toastRoot = View.inflate(activity.getApplicationContext(),
                            R.layout.custom_toast_system_app_info, null);
                    if (toastRoot == null) {
                        return;
                    }
                    ToastCompat toast = ToastCompat.makeText(activity.getApplicationContext(),
                            "", Toast.LENGTH_LONG);
                    toast.setView(toastRoot);
                    toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Subscribes before any view exists. Each subscriber therefore guards against unbound views,
     * either with null checks or with getActivity checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerEventBus();
    }

    /**
     * destroyed is set before anything else so a pending ad runnable skips its animation. The
     * shared dialog is dismissed and dropped so the next getDialog builds a new one. Listeners
     * that point back at this fragment are cleared before the EventBus subscription ends.
     */
    @Override
    public void onDestroy() {
        destroyed = true;

        super.onDestroy();

        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;

        if (recommendList != null) {
            recommendList.setOnItemClickListener(null);
        }

        if (recommendAdapter != null) {
            recommendAdapter.clear();
        }

        if (floatWindowSwitch != null) {
            floatWindowSwitch.setOnCheckedChangeListener(null);
        }

        if (permissionLayout != null) {
            permissionLayout.setOnClickListener(null);
        }
        unregisterEventBus();
    }

    /**
     * Brings the switch in line with the controller. setChecked runs the switch listener whenever
     * the state changes, which goes through the permission checks and calls open or close on the
     * controller and posts CameraStateChangedEvent again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshCameraPreviewUI(RefreshCameraPreviewUI event) {
        if (cameraSwitch == null) {
            return;
        }

        if (CameraController.getInstance(activity).isOpened()) {
            cameraSwitch.setChecked(true);
        }else {
            cameraSwitch.setChecked(false);
        }
    }

    /**
     * Reformats the countdown label from pref_count_down_key with the same rules as initViews: 0
     * shows the none string, any other value shows seconds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshCountDownNumUI(RefreshCountDownNumUI event) {
        if (countDownText == null) {
            return;
        }

        Integer downNum = (Integer) PrefUtils.getPref(activity.getApplicationContext(),
                "pref_count_down_key", 3);
        String downNumStr;
        if (downNum == 0) {
            downNumStr = activity.getResources().getString(R.string.count_down_dialog_none);
        } else {
            downNumStr = String.valueOf(downNum) + "s";
        }
        countDownText.setText(downNumStr);
        countDownText.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads the hide switch from its preference. The switch listener writes the same value back,
     * and on false it also asks FloatWindowManager to show the float views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshHideFloatWindowUI(RefreshHideFloatWindowUI event) {
        if (getActivity() == null) {
            return;
        }
        if (hideSuspensionSwitch != null) {
            hideSuspensionSwitch.setChecked((Boolean) PrefUtils.getPref(activity.getApplicationContext(),
                    "pref_hide_suspension_key", false));
        }
    }

    /**
     * Runs the same refresh as the settings-screen returns, without the float-window follow-up
     * that onActivityResult adds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshPermissionUI(RefreshPermissionUI event) {
        if (getActivity() == null) {
            return;
        }
        refreshPermissionState();
    }

    /**
     * The audio listener writes this value back and logs the enabled or disabled event whenever
     * the switch state actually changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RefreshRecordAudioUI(RefreshRecordAudioUI event) {
        if (getActivity() == null) {
            return;
        }
        if (audioSwitch != null) {
            audioSwitch.setChecked((Boolean) PrefUtils.getPref(activity.getApplicationContext(),
                    "pref_enable_audio_key", true));
        }
    }

    /**
     * Opens the item's uri with ACTION_VIEW. If no installed app handles it, the
     * ActivityNotFoundException is printed and the click does nothing. Other exceptions, such as a
     * null uri, are not caught here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecommendAppInfo info = (RecommendAppInfo) recommendAdapter.getItem(position);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(info.uri));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the MobclickAgent page timing that onResume starts, under the same page name.
        MobclickAgent.onPageEnd("SettingsFragment");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper turns the raw result arrays into calls to onPermissionGranted or
        // onPermissionDenied on this fragment.
        PermissionHelper.dispatchPermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SettingsFragment");

        // cameraSwitch is used without a null check, so initView must have run before the first
        // resume. When the state changes, this setChecked runs the camera listener the same way
        // RefreshCameraPreviewUI does.
        if (CameraController.getInstance(activity).isOpened()) {
            cameraSwitch.setChecked(true);
        }else {
            cameraSwitch.setChecked(false);
        }
    }

    /**
     * PermissionHelper.PermissionCallback
     */
    @Override
    public void onPermissionGranted(int requestCode, List<String> perms) {
        // The camera switch was turned off before the request and is not turned on here, so the
        // user toggles it again to open the camera. The granted event is logged only when the
        // storage permissions are also held.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (PermissionHelper.hasPermissions(activity, PermissionHelper.STORAGE_PERMISSIONS)) {
                EventLogger.logEvent(getActivity(), "permission_camera_got");
            }
        }

    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> perms) {
        // The refuse event is logged for every camera denial. Only the never-ask-again case also
        // stores the flag and shows the denied dialog. Other request codes fall through with no
        // action.
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // The flag is stored only when no rationale is shown after a denial (never ask
                // again). The next camera toggle then goes to the denied dialog instead of to the
                // system request.
                if (!PermissionHelper.shouldShowRationale(this, perms)) {
                    PrefUtils.putPref(activity.getApplicationContext(), "pref_camera_key",
                            true);
                    PermissionHelper.showPermissionDeniedDialog(activity,
                            getString(R.string.request_permission_camera_dialog_des));
                }
                EventLogger.logEvent(getActivity(), "permission_camera_refuse");
                break;
        }
    }

    /**
     * Called by the host when an ad is ready. It is ignored for ad-free users, for a null view, or
     * before initViews has bound the container.
     */
    public void onNativeAdLoaded(View nativeAdView) {
        if (ProStatus.isAdFree(activity)) {
            return;
        }

        if (nativeAdView == null) {
            return;
        }

        if (nativeAdContainer != null) {
            attachNativeAd(nativeAdView);
        }
    }

    /**
     * Passes null to the adapter's item setter. When no adapter was built, because the user is
     * ad-free, it does nothing.
     */
    public void clearRecommendList() {
        if (recommendAdapter != null) {
            recommendAdapter.setItems(null);
        }
    }

    /**
     * Lets each ad shown after a hide play the enter animation once. It starts true so the first
     * attach animates, and only hideNativeAd sets it back to true. A second attach without a hide
     * in between shows the ad with no animation.
     */
    private boolean adEnterAnimPending = true;
    public void hideNativeAd() {
        if (nativeAdContainer != null) {
            adEnterAnimPending = true;
            // The container is made INVISIBLE, not GONE, so it keeps its space in the layout until
            // the next ad is attached.
            nativeAdContainer.removeAllViews();
            nativeAdContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Animates only when the container is visible and the activity is still alive, and only once
     * per pending flag. clearAnimation stops any running animation before the slide-in from
     * R.anim.ads_enter_right starts.
     */
    private void startAdEnterAnimation() {
        if (nativeAdContainer != null
                && nativeAdContainer.getVisibility() == View.VISIBLE
                && !isActivityGone()) {
            if (adEnterAnimPending) {
                adEnterAnimPending = false;
                Animation enterAnim = AnimationUtils.loadAnimation(activity, R.anim.ads_enter_right);
                nativeAdContainer.clearAnimation();
                nativeAdContainer.startAnimation(enterAnim);
            }
        }
    }

    /**
     * True once the activity reference is missing, the activity is finishing, or onDestroy has run
     * on this fragment.
     */
    private boolean isActivityGone() {
        return activity == null
                || activity.isFinishing()
                || destroyed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns from both the usage access screen and the overlay screen land here. After the
        // permission UI is refreshed, an overlay grant, whichever screen the user came back from,
        // shows the float window and logs overlay_perm_setting_got. Any other request code is
        // ignored.
        switch (requestCode) {
            case REQUEST_USAGE_STATE_PERMISSION:
            case REQUEST_OVERLAY_PERMISSION:
                refreshPermissionState();
                if (PermissionHelper.canDrawOverlays(activity.getApplicationContext())) {
                    FloatWindowManager.getInstance(activity.getApplicationContext()).showFloatWindow();
                    EventLogger.logEvent(activity.getApplicationContext(),
                            "overlay_perm_setting_got");
                }
                break;
        }
    }
}
