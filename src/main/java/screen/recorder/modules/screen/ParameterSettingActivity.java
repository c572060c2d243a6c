/*
 * Shows a one-time resolution picker as a dialog that cannot be cancelled, over an otherwise empty
 * activity, and then hands off to the start of recording. The hand-off shows the floating
 * countdown when overlays may be drawn; otherwise recording begins at once. Picking a size writes
 * the selected item index, width and height to preferences and dismisses the dialog, and the
 * dismiss listener runs the hand-off and finishes the activity. The 1080p option and the try-free
 * button open billing for users who have neither purchased nor subscribed. finishOnStop decides
 * whether leaving the screen also runs the hand-off, and it is cleared while billing is in front
 * so the dialog survives the trip.
 */
package screen.recorder.modules.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import screen.recorder.R;
import screen.recorder.Thirdparty.FloatCountDownManager;
import screen.recorder.common.billing.util.BillingActivity;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.common.util.ProStatus;
import screen.recorder.modules.BaseActivity;
import screen.recorder.utils.PermissionHelper;

/**
 * A dummy activity as a dialog panel
 * 一次性参数设置
 */
public class ParameterSettingActivity extends BaseActivity {
    /**
     * True while leaving the activity should start recording and finish. It is set false just
     * before billing opens so onStop keeps the dialog alive, and reset to true in onCreate and
     * onResume.
     */
    private boolean finishOnStop = true;

    /**
     * Inflates the picker, wires its listeners and shows it. If the layout or the dialog can't be
     * built, it skips the picker and goes straight to the recording hand-off.
     */
    private void showResolutionDialog() {
        View mainView = View.inflate(getApplicationContext() , R.layout.parameter_setting_layout, null);
        if (mainView == null) {
            showFloatOrGuide(getApplicationContext());
            return;
        }
        final AlertDialog mDialog = new AlertDialog.Builder(this,
                R.style.dialog_appcompat).setView(mainView).create();

        if (mDialog == null) {
            showFloatOrGuide(getApplicationContext());
            return;
        }
        // Touches outside can't dismiss it and back is absorbed below, so the dialog closes only
        // through a choice.
        mDialog.setCanceledOnTouchOutside(false);

        mainView.findViewById(R.id.tv_sub_1080p).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent(getApplicationContext(), "click_day_once_try_free");
                // Users who already own pro just close the dialog, which through the dismiss
                // listener starts recording with the stored resolution unchanged.
                if (!ProStatus.isPurchased(getApplicationContext()) && !ProStatus.isSubscribed(getApplicationContext())) {
                    finishOnStop = false;
                    startBillingActivity();
                } else {
                    mDialog.dismiss();
                }
            }
        });

        final RadioGroup radioGroup = (RadioGroup) mainView.findViewById(R.id.rg_count);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Defaults are normal quality, index 1 at 720x1280, and each case overrides them;
                // for example, choosing the 540 button stores index 2 with 540x960.
                int itemSelected = 1;
                int width = 720;
                int height = 1280;
                boolean pro = true;
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rb_resolution_1080:
                        EventLogger.logEvent(getApplicationContext(), "click_day_once_1080p");
                        // Without a purchase or subscription, 1080p is refused: pro becomes false,
                        // so nothing is stored and the dialog stays open while billing is
                        // launched.
                        if (!ProStatus.isPurchased(getApplicationContext()) && !ProStatus.isSubscribed(getApplicationContext())) {
                            itemSelected = 1; // 设置为正常画质 默认值
                            width = 720;
                            height = 1280;
                            pro = false;
                            finishOnStop = false;
                            startBillingActivity();
                        } else {
                            itemSelected = 0; // 设置为超清画质
                            width = 1080;
                            height = 1920;
                        }
                        break;
                    // Any checked id not matched by the other cases falls back to normal quality
                    // at 720x1280.
                    default:
                        itemSelected = 1; // 设置为正常画质
                        width = 720;
                        height = 1280;
                        break;
                    case R.id.rb_resolution_540:
                        itemSelected = 2; // 设置为高清画质
                        width = 540;
                        height = 960;
                        break;
                    case R.id.rb_resolution_480:
                        itemSelected = 3; // 设置为流畅画质
                        width = 480;
                        height = 854;
                        break;
                    case R.id.rb_resolution_360:
                        itemSelected = 4; // 设置为低配码率
                        width = 360;
                        height = 640;
                        break;
                    case R.id.rb_resolution_240:
                        itemSelected = 5; // 设置为最低配码率
                        width = 240;
                        height = 320;
                        break;
                }
                // Undoes the refused 1080p selection, which relies on the 1080p button being the
                // group's first child.
                if (!pro) {
                    RadioButton radio1080 = (RadioButton) radioGroup.getChildAt(0);
                    if (radio1080 != null) {
                        radio1080.setChecked(false);
                    }
                    return;
                }
                // Index, width and height are written together so the three preferences describe
                // the same choice.
                PrefUtils.putInt(getApplicationContext(), "pref_video_resolution_selected_item_key", itemSelected);
                PrefUtils.putInt(getApplicationContext(), "pref_video_resolution_width_key", width);
                PrefUtils.putInt(getApplicationContext(), "pref_video_resolution_height_key", height);
                mDialog.dismiss();
            }
        });

        // Returning true for the back key's up event consumes it, so back cannot close the dialog.
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //按下去的过程不消费
                return (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK);
            }
        });
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // showFloatOrGuide returns false in both branches, so the onStop that follows
                // finish does not start the countdown or recording a second time.
                finishOnStop = showFloatOrGuide(getApplicationContext());
                // Detached so that no later checked change can store values or launch billing once
                // the dialog is gone.
                radioGroup.setOnCheckedChangeListener(null);
                ParameterSettingActivity.this.finish();
            }
        });

        EventLogger.logEvent(getApplicationContext(), "show_day_once_resolution_dlg");
        mDialog.show();
    }

    /**
     * Launches the picker from any context, hence FLAG_ACTIVITY_NEW_TASK. If the launch throws, it
     * makes the same hand-off the dialog would have made, without asking for a resolution.
     */
    public static void start(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClass(context, ParameterSettingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            if (PermissionHelper.canDrawOverlays(context)) {
                FloatCountDownManager.getInstance(context).showCountDownView();
            } else {
                ScreenRecordManager.getInstance(context).startRecording();
            }
        }
    }

    /**
     * Starts the floating countdown when overlays may be drawn and otherwise starts recording
     * directly; the result is false either way.
     */
    private boolean showFloatOrGuide(Context context) {
        if (PermissionHelper.canDrawOverlays(context)) {
            FloatCountDownManager.getInstance(context).showCountDownView();
            return false;
        } else {
            ScreenRecordManager.getInstance(context).startRecording();
        }
        return false;
    }

    /**
     * Left empty so that back cannot close the activity behind the dialog.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishOnStop = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showResolutionDialog();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from billing re-arms the finish-on-stop behaviour.
        finishOnStop = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen any other way, such as home or another app, still starts recording
        // with whatever resolution was stored and closes this activity.
        if (finishOnStop) {
            showFloatOrGuide(getApplicationContext());
            finish();
        }
    }

    /**
     * extra_from tags where billing was entered from and extra_is_sub passes the current
     * subscription state; a failed launch is only printed.
     */
    private void startBillingActivity() {
        try {
            Intent intent = new Intent();
            intent.setClass(ParameterSettingActivity.this, BillingActivity.class);
            intent.putExtra("extra_from", "day_once_start_record");
            intent.putExtra("extra_is_sub", ProStatus.isSubscribed(getApplicationContext()));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
