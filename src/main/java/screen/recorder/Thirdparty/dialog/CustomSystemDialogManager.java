/*
 * Singleton that builds a two-item list dialog on every show and turns a tap into an explicit
 * broadcast to ScReceiver, carrying the tapped item as notify_click_key. The dialog window gets an
 * overlay type so it can appear from the application context, over other apps.
 */
package screen.recorder.Thirdparty.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import screen.recorder.R;
import screen.recorder.modules.broadcast.ScReceiver;

/**
 * 系统级（悬浮窗）对话框。直播工具框：弹幕开关、摄像头开关，交给 ScReceiver 的直播通知按钮处理。
 */
public class CustomSystemDialogManager {

    private static volatile CustomSystemDialogManager instance;
    private final Context context;
    private AlertDialog livingToolsDialog;

    private CustomSystemDialogManager(Context context) {
        this.context = context;
    }

    public static CustomSystemDialogManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CustomSystemDialogManager.class) {
                if (instance == null) {
                    instance = new CustomSystemDialogManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void showLivingToolsDialog() {
        // A call while the dialog is up does nothing; a dismissed dialog is rebuilt from scratch.
        if (livingToolsDialog != null && livingToolsDialog.isShowing()) return;
        String[] items = {context.getString(R.string.live_tools_chat), context.getString(R.string.live_tools_camera)};
        livingToolsDialog = new AlertDialog.Builder(context, R.style.dialog_appcompat)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Naming the receiver class sends the broadcast only to ScReceiver inside
                        // this app.
                        Intent intent = new Intent(context, ScReceiver.class);
                        intent.setAction("screen.record.ACTION_LIVING_NOTIFICATION");
                        // 10 toggles the chat, 11 the camera
                        intent.putExtra("notify_click_key", which == 0 ? 10 : 11);
                        context.sendBroadcast(intent);
                    }
                }).create();
        // Without an activity token the dialog needs a system window type: Android O and later
        // allow apps only TYPE_APPLICATION_OVERLAY, while older versions take TYPE_PHONE. Both
        // need the draw-over-apps permission.
        livingToolsDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        livingToolsDialog.show();
    }
}
