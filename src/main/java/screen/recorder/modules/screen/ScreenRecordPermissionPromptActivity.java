/*
 * Gates screen recording behind runtime permissions and then asks the system for screen-capture
 * consent, passing the outcome to ScreenRecordManager as an intent. The confirm button calls
 * checkPermissions. It checks storage first and then, for record type 0, the microphone. Each
 * missing permission leads either to a system prompt or, once a refusal flag is stored, to an
 * explanation dialog. Grant callbacks re-enter this chain until requestProjection runs. The
 * consent result is kept in resultCode and resultData and sent when finish() runs, with resultSent
 * allowing a single send. A home-key broadcast or a FinishPermissionPromptWindow event stops the
 * recording manager and closes the activity.
 */
package screen.recorder.modules.screen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import me.drakeet.support.toast.ToastCompat;
import screen.recorder.R;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.modules.event.FinishPermissionPromptWindow;
import screen.recorder.modules.floatview.FloatWindowManager;
import screen.recorder.modules.settings.SystemUICrashActivity;
import screen.recorder.utils.PermissionHelper;

/**
 * 请求录屏权限的Activity
 */
public class ScreenRecordPermissionPromptActivity extends Activity implements PermissionHelper
        .PermissionCallback {
    private MediaProjectionManager projectionManager;
    /**
     * Filled only when the consent screen returns RESULT_OK with non-null data. Otherwise
     * resultData stays null and resultCode stays 0, so deliverResultOnce reports 0 with no intent.
     */
    private Intent resultData = null;
    private int resultCode = 0;
    private AlertDialog storageDialog;
    private AlertDialog micDialog;
    /**
     * Set by the first deliverResultOnce call. Later finish() calls, for example one from a dialog
     * and one from onActivityResult, send nothing more.
     */
    private boolean resultSent = false;
    /**
     * Time of the latest requestProjection call. It stays 0 if that method never ran, and
     * handleQuickDismiss reads it during onDestroy.
     */
    private long startTime = 0;
    private HomeKeyReceiver homeKeyReceiver;
    /**
     * Read from the launching intent and only forwarded in the result intent under the same key.
     */
    private boolean inOrderToLive = false;
    /**
     * Read from the "record_type" extra, defaulting to 0. Type 0 needs the microphone as well as
     * storage, type 1 needs storage only, and other values make the confirm button do nothing.
     */
    private int recordType = 0;
    /**
     * Becomes false once the microphone dialog has been shown. After that, a further microphone
     * denial goes straight to the consent screen instead of showing the dialog again.
     */
    private boolean micDialogAllowed = true;

    /**
     * Stops and releases the shared ScreenRecordManager, then shows the floating views again if
     * pref_hide_suspension_key is set.
     */
    private void cleanUpRecording() {
        ScreenRecordManager.getInstance(getApplicationContext()).stop();
        ScreenRecordManager.getInstance(getApplicationContext()).release();
        if ((Boolean) PrefUtils.get(getApplicationContext(),"pref_hide_suspension_key",false)) {
            FloatWindowManager.getInstance(getApplicationContext()).showFloatViews(true);
        }
    }

    /**
     * 发送权限授予的结果
     *
     * @param resultCode 授权为Activity.RESULT_OK
     * @param data       Intent
     */
    private void sendResultBroadcast(int resultCode, Intent data) {
        // Packs the outcome under the keys data, result_code and in_order_to_live. Delivery is
        // left to ScreenRecordManager.sendRecordPermissionResult.
        Intent intent = new Intent();
        intent.setAction("screen.recorder.SCREEN_RECORD_PERMISSION");
        intent.putExtra("data", data);
        intent.putExtra("result_code", resultCode);
        intent.putExtra("in_order_to_live", inOrderToLive);
        ScreenRecordManager.getInstance(getApplicationContext()).sendRecordPermissionResult(getApplicationContext(), intent);
    }

    private void requestProjection() {
        try {
            // Recorded before the isRecording check, so handleQuickDismiss measures from this
            // attempt even when it ends early.
            startTime = System.currentTimeMillis();
            // If a recording is already running, no new consent is requested. finish() still
            // delivers a result, which is code 0 unless an earlier consent was stored.
            if (ScreenRecordManager.getInstance(getApplicationContext()).isRecording()) {
                finish();
                return;
            }
            projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // The system consent screen answers in onActivityResult under request code 1002.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 1002);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.tip_device_not_support), Toast.LENGTH_SHORT)
                    .show();
        }
    }



    /**
     * Reports RESULT_OK with the stored intent only when both were captured. Any other state, such
     * as a refused consent or no request at all, is sent as code 0 with a null intent.
     */
    private void deliverResultOnce() {
        if (resultSent) {
            return;
        }
        int code = 0;
        Intent intent = null;
        resultSent = true;
        if (resultCode == Activity.RESULT_OK && resultData != null) {
            code = resultCode;
            intent = resultData;
        }
        sendResultBroadcast(code, intent);
    }

    /**
     * Storage is checked first and returns early, so the microphone is only considered once
     * storage is held and recordType is 0. For each permission, if pref_record_key or that
     * permission's refusal flag (pref_sd_key or pref_mic_key) is true, the explanation dialog is
     * shown instead of the system prompt.
     */
    private void checkPermissions() {
        if (!PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
            if ((Boolean) PrefUtils.get(getApplicationContext(), "pref_record_key", false)||(Boolean) PrefUtils.get(getApplicationContext(), "pref_sd_key", false)) {
                showStorageDialog();
            } else {
                EventLogger.logEvent(getApplicationContext(), "storage_perm_whole_show");
                // Request code 6 routes the answer to the storage branches of onPermissionGranted
                // and onPermissionDenied.
                PermissionHelper.requestPermissions(this, 6,
                        PermissionHelper.STORAGE_PERMISSIONS);
            }
            return;
        }

        if (recordType == 0 && !PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.AUDIO_PERMISSIONS)) {
            if ((Boolean) PrefUtils.get(getApplicationContext(), "pref_record_key", false)||(Boolean) PrefUtils.get(getApplicationContext(), "pref_mic_key", false)) {
                showMicDialog();
            } else {
                EventLogger.logEvent(getApplicationContext(), "audio_perm_whole_show");
                // Request code 7 routes the answer to the microphone branches.
                PermissionHelper.requestPermissions(this, 7,
                        PermissionHelper.AUDIO_PERMISSIONS);
            }
            return;
        }

        // Reached only when every permission required by recordType is held.
        requestProjection();
    }



    /**
     * The dialog is built once and reused, and later calls just show it again and log. If
     * inflation yields null, nothing is shown and the activity stays open with no prompt.
     */
    private void showStorageDialog() {
        if (storageDialog == null) {
            View contentView = View.inflate(this.getApplicationContext(), R.layout
                    .request_permission_failed_dialog, null);
            if (contentView == null) {
                return;
            }

            TextView desc = (TextView) contentView.findViewById(R.id.tv_permission_explain);
            desc.setText(getString(R.string.request_permission_sd_open));
            TextView off = (TextView) contentView.findViewById(R.id.tv_off);
            TextView on = (TextView) contentView.findViewById(R.id.tv_on);

            // Refusing storage ends the flow. finish() then reports code 0.
            off.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storageDialog.dismiss();
                    EventLogger.logEvent(getApplicationContext(),
                            "storage_perm_whole_cancle_noti_cancle");
                    ToastCompat.makeText(getApplicationContext(), getString(R.string.request_permission_sd_open_failed), Toast
                            .LENGTH_SHORT).show();
                    finish();
                }
            });

            // Once a refusal flag is set, the permission can only be granted from the app settings
            // page, so that page is opened. Otherwise the system prompt is shown again with code
            // 6.
            on.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    storageDialog.dismiss();
                    EventLogger.logEvent(getApplicationContext(),
                            "storage_perm_whole_cancle_noti_go");
                    if ((Boolean) PrefUtils.get(getApplicationContext(),
                            "pref_record_key", false)||(Boolean) PrefUtils.get(getApplicationContext(), "pref_sd_key", false)) {
                        PermissionHelper.openAppSettings(ScreenRecordPermissionPromptActivity.this);
                    } else {
                        PermissionHelper.requestPermissions(ScreenRecordPermissionPromptActivity.this,
                                6, PermissionHelper
                                        .STORAGE_PERMISSIONS);
                    }
                }
            });

            storageDialog = new AlertDialog.Builder(this, R.style.dialog_appcompat).setView(contentView).create();
            storageDialog.setCanceledOnTouchOutside(false);
            // Consuming the BACK up event keeps back from cancelling the dialog, and outside taps
            // are disabled too. This leaves the two buttons as the only way out.
            storageDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent
                            .KEYCODE_BACK;
                }
            });
        }

        storageDialog.show();
        EventLogger.logEvent(getApplicationContext(),
                "storage_perm_whole_cancle_noti");
    }

    /**
     * Uses the same layout, reuse rule and back-key handling as the storage dialog, with a
     * microphone icon and text. Its cancel button moves on to screen-capture consent instead of
     * closing the activity.
     */
    private void showMicDialog() {
        if (micDialog == null) {
            View contentView = View.inflate(this.getApplicationContext(), R.layout
                    .request_permission_failed_dialog, null);
            if (contentView == null) {
                return;
            }

            ImageView icon = (ImageView) contentView.findViewById(R.id.iv_icon);
            icon.setImageResource(R.drawable.ic_mic_warn);

            TextView desc = (TextView) contentView.findViewById(R.id.tv_permission_explain);
            desc.setText(getString(R.string.request_permission_mic_open));
            TextView off = (TextView) contentView.findViewById(R.id.tv_off);
            TextView on = (TextView) contentView.findViewById(R.id.tv_on);

            off.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    micDialog.dismiss();
                    EventLogger.logEvent(getApplicationContext(),
                            "audio_perm_whole_cancle_noti_cancle");
                    requestProjection();
                }
            });

            on.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    micDialog.dismiss();
                    EventLogger.logEvent(getApplicationContext(),
                            "audio_perm_whole_cancle_noti_go");
                    if ((Boolean) PrefUtils.get(getApplicationContext(),
                            "pref_record_key", false)||(Boolean) PrefUtils.get(getApplicationContext(), "pref_mic_key", false)) {
                        PermissionHelper.openAppSettings(ScreenRecordPermissionPromptActivity.this);
                    } else {
                        PermissionHelper.requestPermissions(ScreenRecordPermissionPromptActivity.this,
                                7, PermissionHelper
                                        .AUDIO_PERMISSIONS);
                    }
                }
            });

            micDialog = new AlertDialog.Builder(this, R.style.dialog_appcompat).setView(contentView).create();
            micDialog.setCanceledOnTouchOutside(false);
            micDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent
                            .KEYCODE_BACK;
                }
            });
        }

        micDialog.show();
        // Read by the microphone branch of onPermissionDenied, so a second microphone denial skips
        // this dialog.
        micDialogAllowed = false;
        EventLogger.logEvent(getApplicationContext(),
                "audio_perm_whole_cancle_noti");
    }

    /**
     * Called from onDestroy. Example: requestProjection at time t and destruction at t+300 ms with
     * no recording running gives 300 < 800, so SystemUICrashActivity opens and the recorder is
     * cleaned up. When startTime is 0 the difference is far above 800 and nothing happens.
     */
    private void handleQuickDismiss() {
        if (System.currentTimeMillis() - startTime < 800 && !ScreenRecordManager.getInstance
                (getApplicationContext()).isRecording()) {
            try {
                startActivity(new Intent(this, SystemUICrashActivity.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
            cleanUpRecording();
        }
    }

    /**
     * Acts only on ACTION_CLOSE_SYSTEM_DIALOGS whose "reason" extra equals "homekey". Empty or
     * other reasons are ignored. When it acts, it cleans up and calls finish(), which delivers the
     * result.
     */
    class HomeKeyReceiver extends BroadcastReceiver {
        final String reasonExtra = "reason";
        final String homeKeyValue = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String intentReason = intent.getStringExtra(reasonExtra);
                if (!TextUtils.isEmpty(intentReason)) {
                    if (homeKeyValue.equals(intentReason)) {
                        cleanUpRecording();
                        finish();
                    }
                }
            }
        }
    }

    /**
     * The receiver instance is created on first use. onCreate registers it once, and
     * unregisterHomeKeyReceiver undoes this in onDestroy.
     */
    private void registerHomeKeyReceiver() {
        if (homeKeyReceiver == null) {
            homeKeyReceiver =  new HomeKeyReceiver();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, intentFilter);
    }

    private void unregisterHomeKeyReceiver() {
        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
        }
    }

    /**
     * The isRegistered check keeps a repeated call from registering twice, which EventBus rejects
     * with an exception.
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
     * Delivered on the main thread because it finishes the activity and updates the floating
     * views.
     */
    @Subscribe(threadMode =  ThreadMode.MAIN)
    public void FinishPermissionPromptWindow(FinishPermissionPromptWindow event) {
        cleanUpRecording();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionHelper turns the raw arrays into calls to onPermissionGranted or
        // onPermissionDenied on this activity.
        PermissionHelper.dispatchPermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionGranted(int requestCode, List<String> perms) {
        // A storage grant re-runs checkPermissions so the microphone is checked next. A microphone
        // grant goes straight to consent, because microphone prompts are only reached after
        // storage passed.
        switch (requestCode) {
            case 6:
                EventLogger.logEvent(getApplicationContext(), "storage_perm_whole_got");
                checkPermissions();
                break;
            case 7:
                EventLogger.logEvent(getApplicationContext(), "audio_perm_whole_got");
                requestProjection();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, List<String> perms) {
        // When shouldShowRationale returns false after a denial (never ask again), the pref flag is
        // set, so later checks go to the dialog and its confirm button opens app settings rather
        // than asking again.
        switch (requestCode) {
            case 6:
                if (!PermissionHelper.shouldShowRationale(this, perms)) {
                    PrefUtils.put(getApplicationContext(), "pref_sd_key", true);
                    EventLogger.logEvent(getApplicationContext(),
                            "storage_perm_whole_never_ask");
                }
                EventLogger.logEvent(getApplicationContext(), "storage_perm_whole_refuse");
                // Every storage denial shows the dialog. Its cancel button closes the activity.
                showStorageDialog();
                break;
            case 7:
                if (!PermissionHelper.shouldShowRationale(this, perms)) {
                    PrefUtils.put(getApplicationContext(), "pref_mic_key", true);
                    EventLogger.logEvent(getApplicationContext(),
                            "audio_perm_whole_never_ask");
                }
                EventLogger.logEvent(getApplicationContext(), "audio_perm_whole_cancle");
                // The first microphone denial shows the dialog. After the dialog has been shown
                // once, a denial from its re-ask proceeds to the consent screen.
                if (!micDialogAllowed) {
                    requestProjection();
                } else {
                    showMicDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The result is delivered before super.finish(), so every close that goes through finish()
     * sends the outcome first.
     */
    @Override
    public void finish() {
        deliverResultOnce();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1002:
                    // Only a RESULT_OK answer with data is stored. setResult always passes
                    // RESULT_OK, while the real outcome travels in the intent sent from finish().
                    if (resultCode == Activity.RESULT_OK && null != data) {
                        resultData = data;
                        this.resultCode = resultCode;
                    }
                    setResult(Activity.RESULT_OK, resultData);
                    finish();
                break;
            // Missing storage ends the activity with a toast. Missing microphone only shows a
            // toast, and the consent screen is still requested.
            case 1001:
                if (!PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
                    ToastCompat.makeText(getApplicationContext(), getString(R.string.request_permission_sd_open_failed), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                } else if (!PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.AUDIO_PERMISSIONS)) {
                    ToastCompat.makeText(getApplicationContext(), getString(R.string.request_permission_mic_open_failed), Toast.LENGTH_SHORT).show();
                }
                requestProjection();
                break;
            default:
                break;
        }
    }

    /**
     * If permissions required by recordType are missing, back closes normally, with a microphone
     * toast for type 0. If they are all held, back starts the consent screen instead of closing.
     * For any other record type, back is ignored.
     */
    @Override
    public void onBackPressed() {
        switch (recordType) {
            case 0:
                if (!PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.RECORD_AUDIO_STORAGE_PERMISSIONS)) {
                    super.onBackPressed();
                    Toast.makeText(getApplicationContext(), getString(R.string.mic_permission_denied_recording_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case 1:
                if (!PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
                    super.onBackPressed();
                    return;
                }
                break;
            default:
                return;
        }
        requestProjection();
    }

    /**
     * The receivers are registered before the intent is read. recordType stays 0 when the intent
     * or its extra is absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_prompt_layout);
        registerHomeKeyReceiver();
        registerEventBus();
        Intent in = getIntent();
        if (in != null) {
            inOrderToLive = in.getBooleanExtra("in_order_to_live", false);
            recordType = in.getIntExtra("record_type", 0);
        }
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent(getApplicationContext(), "click_start_capture");
                switch (recordType) {
                    case 0:
                        // Type 0 checks the combined audio and storage set, and type 1 checks
                        // storage only. Either way, checkPermissions re-checks each permission on
                        // its own.
                        if (!PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.RECORD_AUDIO_STORAGE_PERMISSIONS)) {
                            checkPermissions();
                        } else {
                            requestProjection();
                        }
                        break;
                    case 1:
                        if (!PermissionHelper.hasPermissions(getApplicationContext(), PermissionHelper.STORAGE_PERMISSIONS)) {
                            checkPermissions();
                        } else {
                            requestProjection();
                        }
                        break;
                }
            }
        });
    }

    /**
     * handleQuickDismiss runs first, while startTime and the recording state still describe this
     * session.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handleQuickDismiss();
        unregisterHomeKeyReceiver();
        unregisterEventBus();
        inOrderToLive = false;
        micDialogAllowed = true;
        // Dismisses the dialogs and clears their key listeners so they no longer hold callbacks
        // that refer to this activity.
        if (storageDialog != null) {
            storageDialog.dismiss();
            storageDialog.setOnKeyListener(null);
        }

        if (micDialog != null) {
            micDialog.dismiss();
            micDialog.setOnKeyListener(null);
        }

        storageDialog = null;
        micDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
