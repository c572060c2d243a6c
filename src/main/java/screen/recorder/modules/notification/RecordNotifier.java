/*
 * Drives the ongoing status-bar notification for screen recording and for live streaming, plus a
 * separate screenshot notification, and reacts to recording events delivered through EventBus. A
 * single instance, built on the application context, lazily builds RemoteViews layouts whose
 * buttons send broadcasts to ScReceiver carrying a notify_click_key extra. It reposts the
 * notification under id 1000 whenever those views change. showRecordingNotification or
 * showLivingNotification must run first: they build the notification and register this object on
 * the default EventBus, so the subscriber methods only fire between a show call and
 * cancelNotifications. The subscribers switch button labels and icons, and make
 * ScreenRecordManager's finish, release and start calls, skipping most of that while a live
 * session is active.
 */
package screen.recorder.modules.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.recorder.R;
import screen.recorder.Thirdparty.FloatCountDownManager;
import screen.recorder.common.util.ErrorRecorder;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.common.util.ProStatus;
import screen.recorder.dao.entity.Picture;
import screen.recorder.modules.broadcast.ScReceiver;
import screen.recorder.modules.camera.preview.CameraController;
import screen.recorder.modules.event.RecordingCompleted;
import screen.recorder.modules.event.RecordingError;
import screen.recorder.modules.event.RecordingPause;
import screen.recorder.modules.event.RecordingPrepareReady;
import screen.recorder.modules.event.RecordingServiceConnected;
import screen.recorder.modules.event.RecordingStart;
import screen.recorder.modules.event.RecordingStop;
import screen.recorder.modules.event.ScreenShotCompleted;
import screen.recorder.modules.event.ScreenShotError;
import screen.recorder.modules.live.common.chatfloat.ChatFloatManager;
import screen.recorder.modules.live.common.event.CameraStateChangedEvent;
import screen.recorder.modules.live.common.event.ChatToggleEvent;
import screen.recorder.modules.live.common.log.LiveLogger;
import screen.recorder.modules.screen.ParameterSettingActivity;
import screen.recorder.modules.screen.ScreenRecordManager;
import screen.recorder.modules.settings.ReportErrorInfoActivity;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.Preferences;
import screen.recorder.utils.ShakeDetector;

/**
 * Responsible for manage the notifications.
 * <p>
 * 录屏和直播的状态栏通知的显示和隐藏以及通知栏点击事件和用户行为处理类
 */

public class RecordNotifier {

    /**
     * Held in a volatile field so the double-checked locking in getInstance publishes a fully
     * built object to other threads.
     */
    private volatile static RecordNotifier instance;
    /**
     * Always the application context (see getInstance), so this long-lived singleton does not hold
     * on to an activity.
     */
    private Context context;
    /**
     * Recording layout, built once by buildRecordingViews and then changed in place by the event
     * handlers; cancelNotifications does not clear it.
     */
    private RemoteViews recordingViews;
    /**
     * Live layout; cancelNotifications clears it, so the next showLivingNotification builds it
     * again.
     */
    private RemoteViews livingViews;
    /**
     * One channel id serves the recording, live and screenshot notifications.
     */
    private String channelId = "sc channel";
    private NotificationManager notificationManager = null;
    /**
     * Non-null once showRecordingNotification has built it; handlers that touch the recording
     * layout check this and recordingViews before reposting.
     */
    private Notification recordingNotification = null;
    /**
     * Set by showLivingNotification and cleared by cancelNotifications; the live handlers return
     * early while it is null.
     */
    private Notification livingNotification = null;

    private RecordNotifier(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context matters, and only its application context is kept; arguments
     * passed on later calls are ignored.
     */
    public static RecordNotifier getInstance(Context context) {
        // The first check avoids locking once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (RecordNotifier.class) {
                if (instance == null) {
                    instance = new RecordNotifier(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * 录屏状态栏布局
     */
    private RemoteViews buildRecordingViews() {
        // Built only once; later calls return the same object, so the click intents are not
        // recreated.
        if (recordingViews == null) {
            recordingViews = new RemoteViews(context.getPackageName(), R.layout.notification_recording_layout);
            //recordingviews 点击处理,录屏状态栏录制，停止，暂停录制按钮点击事件
            Intent intent = new Intent(context, ScReceiver.class);
            // One Intent is reused for every button. Each getBroadcast call records it with the
            // current notify_click_key. The distinct request codes (0, 1, 2, 8, 3) keep the
            // pending intents apart, because extras alone do not make two PendingIntents
            // different, and FLAG_UPDATE_CURRENT would otherwise overwrite the earlier key.
            intent.setAction("screen.record.ACTION_RECORDING_NOTIFICATION");
            // Key 0 goes to iv_recording_start and key 1 to iv_main; the event handlers switch
            // their labels between record/pause and home/stop.
            intent.putExtra("notify_click_key", 0);
            PendingIntent pendingIntentRecording = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            recordingViews.setOnClickPendingIntent(R.id.iv_recording_start, pendingIntentRecording);

            intent.putExtra("notify_click_key", 1);
            PendingIntent pendingIntentStop = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            recordingViews.setOnClickPendingIntent(R.id.iv_main, pendingIntentStop);

            //截屏
            intent.putExtra("notify_click_key", 2);
            PendingIntent pendingIntentShot = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            recordingViews.setOnClickPendingIntent(R.id.iv_shot, pendingIntentShot);

            //悬浮工具小锤子
            intent.putExtra("notify_click_key", 9);
            // The tool button sends key 9 under request code 8; only the request code must be
            // unique within this action, so the key need not match it.
            PendingIntent pendingIntentTool = PendingIntent.getBroadcast(context, 8, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            recordingViews.setOnClickPendingIntent(R.id.iv_tool, pendingIntentTool);

            intent.putExtra("notify_click_key", 3);
            PendingIntent pendingIntentClose = PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            recordingViews.setOnClickPendingIntent(R.id.iv_close, pendingIntentClose);
        }

        return recordingViews;
    }

    /**
     * 直播状态栏布局
     */
    private RemoteViews buildLivingViews() {
        // Same build-once pattern as buildRecordingViews. Its own action string keeps these
        // pending intents separate from the recording ones, even though request codes 0, 1, 2 and
        // 8 are reused.
        if (livingViews == null) {
            livingViews = new RemoteViews(context.getPackageName(), R.layout.notification_living_layout);

            //livingViews 点击处理,结束直播
            Intent intent = new Intent(context, ScReceiver.class);
            intent.setAction("screen.record.ACTION_LIVING_NOTIFICATION");
            // Live buttons use keys 9 to 12: stop, chat overlay toggle, camera and tool.
            intent.putExtra("notify_click_key", 9);
            PendingIntent pendingIntentClose = PendingIntent.getBroadcast(context, 0, intent, PendingIntent
                    .FLAG_UPDATE_CURRENT);
            livingViews.setOnClickPendingIntent(R.id.iv_live_stop, pendingIntentClose);

            //弹幕显示隐藏
            intent.putExtra("notify_click_key", 10);
            PendingIntent pendingIntentConversation = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            livingViews.setOnClickPendingIntent(R.id.iv_conversation, pendingIntentConversation);

            //相机点击事件
            intent.putExtra("notify_click_key", 11);
            PendingIntent pendingIntentCamera = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            livingViews.setOnClickPendingIntent(R.id.iv_camera, pendingIntentCamera);

            //悬浮工具小锤子
            intent.putExtra("notify_click_key", 12);
            PendingIntent pendingIntentTool = PendingIntent.getBroadcast(context, 8, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            livingViews.setOnClickPendingIntent(R.id.iv_tool, pendingIntentTool);
        }

        return livingViews;
    }

    /**
     * 更新录屏通知栏显示状态
     */
    private void updateRecordingViews() {

        // Only the recording state is applied here; when not recording, the layout keeps whatever
        // the last event handler set.
        if (ScreenRecordManager.getInstance(context).isRecording()) {
            //工具和关闭按钮隐藏，显示暂停和停止
            recordingViews.setTextViewText(R.id.iv_recording_start, context.getResources().getString(R.string.notification_pause));
            recordingViews.setTextViewCompoundDrawables(R.id.iv_recording_start
                    , 0, R.drawable.ic_notification_pause_orange, 0, 0);
            recordingViews.setTextViewText(R.id.iv_main, context.getResources().getString(R.string.notification_stop));
            recordingViews.setTextViewCompoundDrawables(R.id.iv_main
                    , 0, R.drawable.ic_notification_stop_orange, 0, 0);

            // While recording, the tool and close buttons are hidden, the same state
            // RecordingStart sets.
            recordingViews.setViewVisibility(R.id.iv_tool, View.GONE);
            recordingViews.setViewVisibility(R.id.iv_close, View.GONE);
        }
    }

    /**
     * 更新直播通知栏显示状态
     */
    private void updateLivingViews() {

        //弹幕给个标识

        if (ChatFloatManager.getInstance().isShowing()) {
            // Because the live layout is reused, its icons are synced from ChatFloatManager and
            // CameraController each time the notification is shown again.
            livingViews.setImageViewResource(R.id.iv_conversation, R.drawable.ic_living_criticism_pressed);
        } else {
            livingViews.setImageViewResource(R.id.iv_conversation, R.drawable.ic_living_nocriticism_normal);
        }

        //摄像头状态
        if (CameraController.getInstance(context).isOpened()) {
            livingViews.setImageViewResource(R.id.iv_camera, R.drawable.ic_living_camera_pressed);
        } else {
            livingViews.setImageViewResource(R.id.iv_camera, R.drawable.live_notify_camera_selector);
        }
    }

    /**
     * use eventBus get "camera open or close" message,update living notification view
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LivingCameraEvent(CameraStateChangedEvent event) {
        // Both fields are null before the first showLivingNotification and after
        // cancelNotifications, so the event is ignored then.
        if (livingViews == null || livingNotification == null) {
            return;
        }
        // The camera state is read from CameraController rather than from the event. The
        // notification is then reposted under id 1000 so the system redraws the changed layout.
        if (CameraController.getInstance(context).isOpened()) {
            livingViews.setImageViewResource(R.id.iv_camera, R.drawable.ic_living_camera_pressed);
        } else {
            livingViews.setImageViewResource(R.id.iv_camera, R.drawable.live_notify_camera_selector);
        }
        getNotificationManager().notify(1000, livingNotification);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void LivingChatEvent(ChatToggleEvent event) {
        if (event == null || livingViews == null || livingNotification == null) {
            return;
        }
        // Unlike the camera handler, this one takes the open state from the event itself.
        if (event.isOpen) {
            livingViews.setImageViewResource(R.id.iv_conversation, R.drawable.ic_living_criticism_pressed);
        } else {
            livingViews.setImageViewResource(R.id.iv_conversation, R.drawable.ic_living_nocriticism_normal);
        }
        getNotificationManager().notify(1000, livingNotification);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingCompleted(RecordingCompleted event) {
        // Nothing is done during a live session; otherwise finishRecording runs before release.
        if (ScreenRecordManager.getInstance(context).isLiving()) {
            return;
        }
        ScreenRecordManager.getInstance(context).finishRecording();
        ScreenRecordManager.getInstance(context).release();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingError(RecordingError event) {

        //recording status bar visible
        if (recordingViews != null && recordingNotification != null) {
            // Resets the layout to its idle state, with record and home labels and the tool and
            // close buttons shown again, the same state RecordingStop sets.
            recordingViews.setViewVisibility(R.id.iv_recording_start, View.VISIBLE);
            recordingViews.setTextViewText(R.id.iv_recording_start, context.getResources().getString(R.string.notification_record));
            recordingViews.setTextViewCompoundDrawables(R.id.iv_recording_start
                    , 0, R.drawable.ic_notification_record_orange, 0, 0);
            recordingViews.setTextViewText(R.id.iv_main, context.getResources().getString(R.string.notification_home));
            recordingViews.setTextViewCompoundDrawables(R.id.iv_main
                    , 0, R.drawable.ic_notification_home_orange, 0, 0);

            recordingViews.setViewVisibility(R.id.iv_tool, View.VISIBLE);
            recordingViews.setViewVisibility(R.id.iv_close, View.VISIBLE);

            getNotificationManager().notify(1000, recordingNotification);
        }

        // The error record is saved before the report screen opens. The activity needs
        // FLAG_ACTIVITY_NEW_TASK because it is started from the application context rather than
        // from an activity.
        ErrorRecorder.getInstance(context).save();
        //报错日志
        Intent intent = new Intent(context, ReportErrorInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // The report screen opens even during a live session; only the finish, release and shake
        // shutdown below are skipped then.
        if (ScreenRecordManager.getInstance(context).isLiving()) {
            return;
        }
        ScreenRecordManager.getInstance(context).finishRecording();
        ScreenRecordManager.getInstance(context).release();

        // The shake detector is only stopped when the shake preference is on, mirroring
        // RecordingStart, which only starts it in that case.
        if ((boolean) PrefUtils.get(context, "pref_enable_shake_key", false)) {
            if (ShakeDetector.getInstance(context).isRunning()) {
                ShakeDetector.getInstance(context).stop();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingPause(RecordingPause event) {

        //recording status bar visible
        if (recordingViews != null && recordingNotification != null) {
            // Only the icon changes: a paused recording shows the play icon, and the label stays
            // as RecordingStart set it.
            if (event.getIsPause()) {
                recordingViews.setTextViewCompoundDrawables(R.id.iv_recording_start
                        , 0, R.drawable.ic_notification_play_orange, 0, 0);
            } else {
                recordingViews.setTextViewCompoundDrawables(R.id.iv_recording_start
                        , 0, R.drawable.ic_notification_pause_orange, 0, 0);
            }
            getNotificationManager().notify(1000, recordingNotification);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingPrepareReady(RecordingPrepareReady event) {
        if (event == null) {
            return;
        }
        // float-window sessions are handled by FloatWindowManager
        if (ScreenRecordManager.getInstance(context).isLiving() || ScreenRecordManager.getInstance(context).isFromFloatWindow()) {
            return;
        }
        // Type 0 prepares a recording and type 1 a screenshot; any other type is ignored.
        switch (event.getType()) {
            case 0:
                // Users who have neither purchased nor subscribed, and for whom the parameter
                // screen is still enabled, are sent to ParameterSettingActivity, and recording
                // does not start here.
                if (Preferences.shouldShowParameterSetting(context) && !ProStatus.isPurchased(context) && !ProStatus.isSubscribed
                        (context)) {
                    // prepare success. show preference user modify
                    ParameterSettingActivity.start(context);
                    return;
                }
                // With overlay permission the float countdown is shown instead of starting at
                // once; without it, recording starts immediately.
                if (PermissionHelper.canDrawOverlays(context)) {
                    FloatCountDownManager.getInstance(context).showCountDownView();
                } else {
                    ScreenRecordManager.getInstance(context).startRecording();
                }
                break;
            case 1:
                ScreenRecordManager.getInstance(context).takeScreenshot();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingServiceConnected(RecordingServiceConnected event) {
        if (ScreenRecordManager.getInstance(context).isLiving()) {
            return;
        }
        // Forwarded to ScreenRecordManager only outside a live session.
        ScreenRecordManager.getInstance(context).onServiceConnected();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingStart(RecordingStart event) {

        //recording status bar visible
        if (recordingViews != null && recordingNotification != null) {
            // The pause button is shown only when ScreenRecordManager reports pause support; its
            // label and icon are set either way.
            if (ScreenRecordManager.getInstance(context).isPauseSupported()) {
                recordingViews.setViewVisibility(R.id.iv_recording_start, View.VISIBLE);
            } else {
                recordingViews.setViewVisibility(R.id.iv_recording_start, View.GONE);
            }
            recordingViews.setTextViewText(R.id.iv_recording_start, context.getResources().getString(R.string.notification_pause));
            recordingViews.setTextViewCompoundDrawables(R.id.iv_recording_start
                    , 0, R.drawable.ic_notification_pause_orange, 0, 0);
            recordingViews.setTextViewText(R.id.iv_main, context.getResources().getString(R.string.notification_stop));
            recordingViews.setTextViewCompoundDrawables(R.id.iv_main
                    , 0, R.drawable.ic_notification_stop_orange, 0, 0);
            recordingViews.setViewVisibility(R.id.iv_tool, View.GONE);
            recordingViews.setViewVisibility(R.id.iv_close, View.GONE);
            getNotificationManager().notify(1000, recordingNotification);
        }
        // Layout updates happen even during a live session; only the shake detector start is
        // skipped.
        if (ScreenRecordManager.getInstance(context).isLiving()) {
            return;
        }
        if ((boolean) PrefUtils.get(context, "pref_enable_shake_key", false)) {
            // The isRunning check keeps a repeated start event from starting the detector twice.
            if (!ShakeDetector.getInstance(context).isRunning()) {
                ShakeDetector.getInstance(context).start();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void RecordingStop(RecordingStop event) {

        //recording status bar visible
        if (recordingViews != null && recordingNotification != null) {
            // Same idle layout as in RecordingError, so the main button returns to home and the
            // first button to record.
            recordingViews.setViewVisibility(R.id.iv_recording_start, View.VISIBLE);
            recordingViews.setTextViewText(R.id.iv_recording_start, context.getResources().getString(R.string.notification_record));
            recordingViews.setTextViewCompoundDrawables(R.id.iv_recording_start
                    , 0, R.drawable.ic_notification_record_orange, 0, 0);
            recordingViews.setTextViewText(R.id.iv_main, context.getResources().getString(R.string.notification_home));
            recordingViews.setTextViewCompoundDrawables(R.id.iv_main
                    , 0, R.drawable.ic_notification_home_orange, 0, 0);

            recordingViews.setViewVisibility(R.id.iv_tool, View.VISIBLE);
            recordingViews.setViewVisibility(R.id.iv_close, View.VISIBLE);

            getNotificationManager().notify(1000, recordingNotification);
        }
        // During a live session the shake detector is left as it is.
        if (ScreenRecordManager.getInstance(context).isLiving()) {
            return;
        }
        //关闭摇晃截图
        if ((boolean) PrefUtils.get(context, "pref_enable_shake_key", false)) {
            if (ShakeDetector.getInstance(context).isRunning()) {
                ShakeDetector.getInstance(context).stop();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ScreenShotCompleted(ScreenShotCompleted event) {
        // A screenshot taken during a live session or an active recording leaves that session
        // open; only a standalone screenshot is finished and released.
        if (ScreenRecordManager.getInstance(context).isLiving()) {
            return;
        } else if (ScreenRecordManager.getInstance(context).isRecording()) {
            //nothing action
        } else {
            ScreenRecordManager.getInstance(context).finishScreenShot();
            ScreenRecordManager.getInstance(context).release();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void ScreenShotError(ScreenShotError event) {
        // Errors follow the same rule as completion, so a failed standalone screenshot still
        // releases ScreenRecordManager.
        if (ScreenRecordManager.getInstance(context).isLiving()) {
            return;
        } else if (ScreenRecordManager.getInstance(context).isRecording()) {
            //nothing action
        } else {
            ScreenRecordManager.getInstance(context).finishScreenShot();
            ScreenRecordManager.getInstance(context).release();

        }
    }

    public NotificationManager getNotificationManager() {
        // Looked up once and cached; both branches return the same field.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager;
        }
        return notificationManager;
    }

    /*
    * 显示录屏通知栏
    * */
    public void showRecordingNotification() {
        // On later calls the existing notification and layout are reused and only their recording
        // state is refreshed; the first call builds them.
        if (recordingNotification != null && recordingViews != null) {
            updateRecordingViews();
        } else {
            //notification style
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.mipmap.ic_logo).setContentTitle("").setContentText("")
                    .setContent(buildRecordingViews()).setAutoCancel(false).setOngoing(true).setPriority(1);
            // From Android O a notification needs a channel; calling createNotificationChannel
            // with an id that already exists does not create a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        "SR", NotificationManager.IMPORTANCE_LOW);
                getNotificationManager().createNotificationChannel(notificationChannel);
                mBuilder.setChannelId(channelId);
            }
            recordingNotification = mBuilder.build();
            // The same layout is set as the expanded view, so the recording controls also appear
            // when the notification is expanded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                recordingNotification.bigContentView = recordingViews;
            }
        }
        //register event bus
        registerEventBus();
        // Posted under id 1000, the id shared with the live notification, so showing one replaces
        // the other; registerEventBus above tolerates repeated calls.
        getNotificationManager().notify(1000, recordingNotification);
    }

    /*
    * 显示直播通知栏
    * */
    public void showLivingNotification() {
        // Reuses the layout and resyncs its icons; after cancelNotifications both fields are null,
        // so the notification is rebuilt here.
        if (livingNotification != null && livingViews != null) {
            updateLivingViews();
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.mipmap.ic_logo).setContentTitle("").setContentText("")
                    .setContent(buildLivingViews()).setAutoCancel(false).setOngoing(true).setPriority(1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        "SR", NotificationManager.IMPORTANCE_HIGH);
                getNotificationManager().createNotificationChannel(notificationChannel);
                mBuilder.setChannelId(channelId);
            }
            // No bigContentView is set here, unlike the recording notification.
            livingNotification = mBuilder.build();
        }
        //register event bus
        registerEventBus();
        getNotificationManager().notify(1000, livingNotification);
    }

    /*
    * 截屏通知：点击查看(4)，分享(6)，删除(7)
    * */
    public void showScreenShotNotification(Picture picture) {
        // All three actions share one Intent carrying the picture, and request codes 4, 6 and 7
        // keep the pending intents separate. With FLAG_UPDATE_CURRENT, a newer screenshot
        // overwrites the picture extra held by earlier ones.
        Intent intent = new Intent(context, ScReceiver.class);
        intent.setAction("screen.record.ACTION_CHECK_IN_SHOT_PICTURE");
        intent.putExtra("picture", picture);
        intent.putExtra("notify_click_key", 4);
        PendingIntent check = PendingIntent.getBroadcast(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        intent.putExtra("notify_click_key", 6);
        PendingIntent share = PendingIntent.getBroadcast(context, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        intent.putExtra("notify_click_key", 7);
        PendingIntent delete = PendingIntent.getBroadcast(context, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the body sends key 4 and auto-cancels the notification; share and delete are
        // action buttons without icons.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.mipmap.ic_logo)
                .setContentTitle(picture.displayName).setContentIntent(check).setAutoCancel(true)
                .addAction(0, context.getString(R.string.notification_share), share)
                .addAction(0, context.getString(R.string.notification_delete), delete);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(new NotificationChannel(channelId,
                    "SR", NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(channelId);
        }
        // Id 1002 is fixed, so each screenshot notification replaces the previous one without
        // touching the ongoing notification under 1000.
        getNotificationManager().notify(1002, builder.build());
    }

    /*
    * 获取录屏通知，不存在时先创建并显示
    * */
    public Notification getRecordingNotification() {

        // Builds and posts the recording notification on first use, which also registers the event
        // subscribers.
        if (recordingNotification == null) {
            showRecordingNotification();
        }

        return recordingNotification;
    }

    /*
    * 取消通知栏，注销事件总线并清除直播通知
    * */
    public void cancelNotifications() {
        // The recording notification and layout are kept, so a later showRecordingNotification
        // reuses them; only the live ones are dropped.
        getNotificationManager().cancel(1000);
        unregisterEventBus();
        livingNotification = null;
        livingViews = null;
    }


    public void registerEventBus() {
        // The isRegistered check lets the show methods be called repeatedly, since EventBus throws
        // when the same subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        } else {
            LiveLogger.log("LIVE", "已经注册了...");
        }
    }

    public void unregisterEventBus() {
        // Guarded the same way, so cancelNotifications can run when nothing was registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
