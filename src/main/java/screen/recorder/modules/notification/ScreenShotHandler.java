/*
 * Shows the result of a screenshot. Without overlay permission, it opens
 * ScreenShotCompletedActivity directly; with it, a floating ScreenShotPopup previews the bitmap
 * and, once dismissed, opens that activity if the picture's file still exists. A lazily created
 * singleton keeps the context and WindowManager from its first call and tracks at most one popup
 * at a time.
 */
package screen.recorder.modules.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.WindowManager;

import screen.recorder.dao.StorageUtils;
import screen.recorder.dao.entity.Picture;
import screen.recorder.modules.popup.ScreenShotPopup;
import screen.recorder.modules.screen.ScreenShotCompletedActivity;
import screen.recorder.utils.PermissionHelper;

public class ScreenShotHandler {

    /**
     * Created on the first getInstance call; contexts passed on later calls are ignored.
     */
    private static ScreenShotHandler instance;
    private Context context;
    private WindowManager windowManager;
    private ScreenShotPopup popup;

    private ScreenShotHandler(Context context) {
        this.context = context;
        this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static ScreenShotHandler getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenShotHandler(context);
        }
        return instance;
    }

    /**
     * The bitmap is used only on the popup path. A null picture is tolerated there because
     * onDismiss checks it, but the no-permission path puts it into the intent as given.
     */
    public void showScreenShot(Bitmap bitmap, final Picture picture) {
        if (!PermissionHelper.canDrawOverlays(context)) {
            // 如果无悬浮窗权限 跳转到Activity显示截屏结果
            try {
                Intent intent = new Intent(context, ScreenShotCompletedActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("picture", picture);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // 有悬浮窗权限弹出截屏预览
        if (null != popup) {
            popup.dismiss();
        }

        popup = new ScreenShotPopup(context, windowManager);
        popup.show(bitmap, new ScreenShotPopup.Callback() {

            @Override
            public void onShow() {

            }

            @Override
            public void onDismiss(boolean overflow) {
                // 在回调中判断文件是否存在 如果存在则跳转到大预览
                if (null != picture && StorageUtils.fileExists(picture.path)) {
                    try {
                        Intent intent = new Intent(context, ScreenShotCompletedActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("picture", picture);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                popup = null;
            }
        }, true, true);
    }

}
