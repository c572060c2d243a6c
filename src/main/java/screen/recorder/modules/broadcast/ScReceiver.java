/*
 * Handles broadcasts sent from the app's notifications and from a few system events. It dispatches
 * first on the intent action and then on the integer "notify_click_key" extra.
 * Screenshot-notification clicks open, share or delete the picture carried in the "picture" extra.
 * Recording-notification clicks start, pause, resume or stop recording, take a screenshot, open a
 * screen or cancel the notification. Live-notification clicks stop the YouTube live stream or
 * toggle the chat window, the camera or a tools dialog. Most handled clicks record an analytics
 * event through EventLogger, and the status bar is collapsed at the end unless a branch returned
 * early.
 */
package screen.recorder.modules.broadcast;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import screen.recorder.R;
import screen.recorder.Thirdparty.dialog.CustomSystemDialogManager;
import screen.recorder.common.util.EventLogger;
import screen.recorder.dao.StorageUtils;
import screen.recorder.dao.entity.Picture;
import screen.recorder.modules.camera.preview.CameraController;
import screen.recorder.modules.event.RefreshCameraPreviewUI;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.modules.floatview.FloatWindowManager;
import screen.recorder.modules.live.common.chatfloat.ChatFloatManager;
import screen.recorder.modules.live.common.event.CameraStateChangedEvent;
import screen.recorder.modules.live.common.event.ChatToggleEvent;
import screen.recorder.modules.live.common.log.LiveLogger;
import screen.recorder.modules.live.platforms.youtube.YoutubeChatManager;
import screen.recorder.modules.live.platforms.youtube.YoutubeManager;
import screen.recorder.modules.main.MainActivity;
import screen.recorder.modules.main.PicturePreviewActivity;
import screen.recorder.modules.notification.RecordNotifier;
import screen.recorder.modules.screen.ScreenRecordManager;
import screen.recorder.modules.screen.ToolsActivity;
import screen.recorder.sdk.utils.ActivityNavigator;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.PermissionHelper;

/**
 * Holds no per-instance state; each broadcast is handled completely inside onReceive, and shared
 * state lives in the singletons it calls.
 */
public class ScReceiver extends BroadcastReceiver {

    private static String tag = "ScReceiver";
    /**
     * While this is false, every debug-guarded Log.d call is skipped; only the
     * recording-notification tools click logs unconditionally.
     */
    private static boolean debug = false;

    /**
     * A null intent does nothing. An action that matches none of the six compared strings returns
     * without touching the status bar.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (debug) Log.d(tag, "onReceive()   intent = " + intent);

        if (intent != null) {
            final String action = intent.getAction();
            // The picture extra and the click key are read for every action. The key defaults to
            // -1, which matches no case, so a missing key falls to the default branch and only the
            // final status-bar collapse runs.
            final Picture picture = intent.getParcelableExtra("picture");
            final int notifyClickKey = intent.getIntExtra("notify_click_key", -1);

            if (TextUtils.equals(action, "screen.record.ACTION_CHECK_IN_SHOT_PICTURE")) {
                // Cases 4, 5 and 7 cancel the notification with id 1002 after handling the click;
                // cases 4 and 5 go through this reference and skip the cancel when it is null.
                NotificationManager manager = RecordNotifier.getInstance(context).getNotificationManager();
                // The event stays null for case 5 and for unknown keys, so nothing is logged for
                // them.
                String event = null;
                switch (notifyClickKey) {
                    case 4:
                        if (debug) Log.d(tag, "EVENT_SHOT_NORMAL_CHECK");

                        // 跳转到预览页面
                        if (StorageUtils.fileExists(picture.path)) {
                            Intent intent1 = new Intent(context, PicturePreviewActivity.class);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // With CLEAR_TOP, a PicturePreviewActivity already in the task is
                            // brought forward and anything above it is finished, rather than
                            // stacking a second copy.
                            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent1.putExtra("picture", picture);
                            context.startActivity(intent1);
                        } else {
                            Toast.makeText(context, context.getString(R.string.video_not_exist), Toast.LENGTH_SHORT).show();
                        }

                        if (manager != null) {
                            manager.cancel(1002);
                        }

                        event = "screenshot_notification_bar_check";

                        break;
                    case 5:
                        if (debug) Log.d(tag, "EVENT_EXPEND_CHECK");

                        // 跳转到预览页面
                        Intent intent1 = new Intent(context, PicturePreviewActivity.class);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent1.putExtra("picture", picture);
                        context.startActivity(intent1);

                        if (manager != null) {
                            manager.cancel(1002);
                        }

                        break;
                    case 6:
                        if (debug) Log.d(tag, "EVENT_EXPEND_SHARE");

                        // 分享
                        AppUtils.shareFile(context, picture.path);

                        event = "screenshot_notification_expend_share";

                        break;
                    case 7:
                        if (debug) Log.d(tag, "EVENT_EXPEND_DELETE");

                        // 删除
                        AppUtils.deleteFile(context, picture.path);

                        // 删除通知
                        RecordNotifier.getInstance(context).getNotificationManager().cancel(1002);

                        // 刷新列表
                        EventBus.getDefault().post(new RefreshMainPicturePage());

                        event = "screenshot_notification_expend_delete";

                        break;
                    default:
                        break;
                }
                if (event != null) {
                    EventLogger.logEvent(context, event);
                }
            } else if (TextUtils.equals(action, "screen.record.ACTION_RECORDING_NOTIFICATION")) {
                String event = null;
                switch (notifyClickKey) {
                    case 0:
                        if (debug) Log.d(tag, "click EVENT_START_OR_PAUSE_RECORDING");

                        // While a YouTube live stream is running or preparing, this button only
                        // shows a toast and returns early, so the status bar stays expanded.
                        if (YoutubeManager.getInstance(context).isLiving() || YoutubeManager.getInstance(context).isLivePreparing()) {
                            Toast.makeText(context, context.getString(R.string.ytb_live_use_screen), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Recording needs mounted storage and a value above 100 after integer
                        // division of the available size by 1,048,576. For example, 104,857,600
                        // yields exactly 100 and is rejected, and 105,906,176 yields 101 and
                        // passes. A rejection hands off to onLowStorage and returns without
                        // logging an event.
                        if (!StorageUtils.isSdCardMounted() || StorageUtils.getAvailableStorageSize() / (1024 * 1024) <= 100) {
                            ScreenRecordManager.getInstance(context).onLowStorage(context);
                            return;
                        }
                        if (!ScreenRecordManager.getInstance(context).isRecording()) {
                            // 开始录屏
                            if (debug) Log.d(tag, "click start recording...");

                            // The floating views are switched through showFloatViews(false), and
                            // the source flag and action type are set before prepare(context) is
                            // called.
                            FloatWindowManager.getInstance(context).showFloatViews(false);
                            ScreenRecordManager.getInstance(context).setFromFloatWindow(false);
                            // Action type 0 starts a recording. Case 2 uses type 1 for a
                            // screenshot.
                            ScreenRecordManager.getInstance(context).setActionType(0);
                            ScreenRecordManager.getInstance(context).prepare(context);

                            event = "notification_bar_record_start";
                        } else {
                            // 暂停录屏
                            if (debug) Log.d(tag, "click pause recording...");

                            // When pausing is unsupported, a click during recording does nothing
                            // and logs nothing. Otherwise the click toggles between pause and
                            // resume, and both directions log the same event name.
                            if (ScreenRecordManager.getInstance(context).isPauseSupported()) {
                                if (ScreenRecordManager.getInstance(context).isPaused()) {
                                    ScreenRecordManager.getInstance(context).resumeRecording();
                                } else {
                                    ScreenRecordManager.getInstance(context).pauseRecording();
                                }

                                event = "notification_bar_record_pause";
                            }
                        }

                        break;
                    case 1:
                        if (debug) Log.d(tag, "click EVENT_STOP_OR_MAIN_RECORDING");

                        // This button stops an active recording; when nothing is recording, it
                        // opens the main screen instead.
                        if (ScreenRecordManager.getInstance(context).isRecording()) {
                            // 停止录屏
                            if (debug) Log.d(tag, "click stop recording...");

                            ScreenRecordManager.getInstance(context).stopRecording();
                            event = "notification_bar_record_finish";
                        } else {
                            // 跳转到首页
                            if (debug) Log.d(tag, "click open app...");

                            try {
                                // prepareOpenApp runs before MainActivity is launched with
                                // start_mode 1 and launch_sub true. The event is assigned only
                                // after startActivity returns, so a launch that throws is only
                                // printed and is not logged.
                                ActivityNavigator.getInstance().prepareOpenApp();
                                Intent intent2 = new Intent();
                                intent2.setClass(context, MainActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                intent2.putExtra("start_mode", 1);
                                intent2.putExtra("launch_sub", true);
                                context.startActivity(intent2);
                                event = "notification_bar_settings";
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 2:
                        if (debug) Log.d(tag, "click EVENT_SCREEN_SHOT");

                        ScreenRecordManager.getInstance(context).setFromFloatWindow(false);
                        // During a recording, the screenshot is taken from the running session.
                        // Otherwise it needs mounted storage and goes through prepare with action
                        // type 1. Without mounted storage, a toast is shown and the method
                        // returns, skipping the event and the status-bar collapse.
                        if (ScreenRecordManager.getInstance(context).isRecording()) {
                            FloatWindowManager.getInstance(context).showFloatViews(false);

                            ScreenRecordManager.getInstance(context).takeScreenshot();
                        } else if (StorageUtils.isSdCardMounted()) {
                            FloatWindowManager.getInstance(context).showFloatViews(false);

                            ScreenRecordManager.getInstance(context).setActionType(1);
                            ScreenRecordManager.getInstance(context).prepare(context);
                        } else {
                            Toast.makeText(context, context.getString(R.string.main_sd_not_exist), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        event = "notification_bar_capture";

                        break;
                    case 3:
                        if (debug) Log.d(tag, "click EVENT_CANCEL_NOTIFICATION");

                        // Cancelling the notification is delegated to ActivityNavigator, and the
                        // click is logged as notification_bar_cancel.
                        ActivityNavigator.getInstance().cancelNotification();

                        event = "notification_bar_cancel";
                        break;
                    case 9:
                        Log.d(tag, "click EVENT_TOOLS");
                        // The event is assigned after the try block, so it is logged even when
                        // starting ToolsActivity throws.
                        try {
                            Intent intent2 = new Intent();
                            intent2.setClass(context, ToolsActivity.class);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        event = "notification_bar_tools";
                        break;
                    default:
                        break;
                }
                if (event != null) {
                    EventLogger.logEvent(context, event);
                }
            } else if (TextUtils.equals(action, "screen.recorder.receiver.ALARM_SERVICE_WAKE_UP")) {
                // An alarm wake-up is only logged. Boot completion is ignored, and shutdown stops
                // any active recording. Each of these returns before the status-bar collapse.
                EventLogger.logEvent(context, "service_wake_up");
                return;
            } else if (TextUtils.equals(action, Intent.ACTION_BOOT_COMPLETED)) {
                return;
            } else if (TextUtils.equals(action, Intent.ACTION_SHUTDOWN)) {
                ScreenRecordManager.getInstance(context).stopRecording();
                return;
            } else if (!TextUtils.equals(action, "screen.record.ACTION_LIVING_NOTIFICATION")) {
                return;
            } else {
                switch (notifyClickKey) {
                    case 9:
                        LiveLogger.log("LIVE", "EVENT_LIVING_STOP_ID");
                        // Stopping the live stream needs no permission check and falls through to
                        // the status-bar collapse.
                        YoutubeManager.getInstance(context).stopLive();
                        EventLogger.logEvent(context, "live_notice_finish_click");
                        break;
                    case 10:
                        LiveLogger.log("LIVE", "EVENT_LIVING_CONVERSATION_ID");
                        // 检查是否有悬浮窗权限
                        if (!PermissionHelper.canDrawOverlays(context)) {
                            PermissionHelper.collapseStatusBar(context);
                            Toast.makeText(context, context.getResources().getString(R.string.permission_prompt_alert_window), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ChatToggleEvent toggleEvent = new ChatToggleEvent();
                        String chatEvent = null;
                        ChatFloatManager chatManager = ChatFloatManager.getInstance();
                        YoutubeChatManager manager = YoutubeChatManager.getInstance();
                        // Toggles based on whether the floating chat is showing. Closing stops
                        // YouTube chat polling and then hides the view; opening shows the view and
                        // then starts polling. toggleEvent.isOpen carries the new state to
                        // EventBus subscribers.
                        if (chatManager.isShowing()) {
                            manager.stopPolling();
                            chatManager.hideChatView();
                            toggleEvent.isOpen = false;
                            chatEvent = "live_notice_comment_close";
                        } else {
                            chatManager.showChatView();
                            manager.startPolling();
                            toggleEvent.isOpen = true;
                            chatEvent = "live_notice_comment_open";
                        }
                        EventLogger.logEvent(context, chatEvent);
                        EventBus.getDefault().post(toggleEvent);
                        break;
                    case 11:
                        LiveLogger.log("LIVE", "EVENT_LIVING_CAMERA_ID");
                        // 检查是否有悬浮窗权限
                        if (!PermissionHelper.canDrawOverlays(context)) {
                            PermissionHelper.collapseStatusBar(context);
                            Toast.makeText(context, context.getResources().getString(R.string.permission_prompt_alert_window), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 检查是否有相机权限
                        if (!PermissionHelper.hasPermissions(context, Manifest.permission.CAMERA)) {
                            PermissionHelper.collapseStatusBar(context);
                            Toast.makeText(context, context.getResources().getString(R.string.permission_prompt_explain_camera), Toast.LENGTH_SHORT).show();

                            return;
                        }
                        CameraController camera = CameraController.getInstance(context);
                        String cameraEvent = null;
                        // Open and close depend only on isOpened(). Both refresh events are posted
                        // after either direction so that listeners re-read the camera state.
                        if (camera.isOpened()) {
                            camera.close();
                            cameraEvent = "live_notice_camera_close";
                        } else {
                            camera.open();
                            cameraEvent = "live_notice_camera_open";
                        }
                        EventLogger.logEvent(context, cameraEvent);
                        EventBus.getDefault().post(new CameraStateChangedEvent());
                        EventBus.getDefault().post(new RefreshCameraPreviewUI());
                        break;
                    case 12:
                        LiveLogger.log("LIVE", "EVENT_LIVING_TOOL_ID");
                        // This click is logged before the permission check, so it is counted even
                        // when the tools dialog cannot be shown.
                        EventLogger.logEvent(context, "live_notice_tool_click");
                        // 检查是否有悬浮窗权限
                        if (!PermissionHelper.canDrawOverlays(context)) {
                            PermissionHelper.collapseStatusBar(context);
                            Toast.makeText(context, context.getResources().getString(R.string.permission_prompt_alert_window), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        CustomSystemDialogManager.getInstance(context).showLivingToolsDialog();
                        break;
                    default:
                        break;
                }
            }
            // Reached after handled screenshot, recording and live clicks, including unknown keys,
            // but not after any of the early returns above.
            PermissionHelper.collapseStatusBar(context);
        }
    }

}
