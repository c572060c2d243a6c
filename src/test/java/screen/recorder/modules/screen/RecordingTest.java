/*
 * Robolectric tests that drive the screen recorder through its user-facing paths: the float ball's
 * menus and drags, the notification's PendingIntents, the capture prompt, and the result, picker
 * and editor pages. Each test gets fresh singletons and a fresh default EventBus, faked mounted
 * storage with free space, overlay and storage/audio permissions, and a started service bound to
 * the app. The test object subscribes to the bus and stores every posted event in a list. The
 * helpers wait on that list while stepping the main looper, because recording work finishes on
 * other threads. Each test then checks the files written, the database lists, the notifications,
 * and the activities queued for start.
 */
package screen.recorder.modules.screen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.MediaFormat;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import screen.recorder.modules.edit.picture.picker.PickerManager;
import screen.recorder.modules.edit.picture.picker.ui.ImageEditActivity;
import screen.recorder.modules.main.MainActivity;
import screen.recorder.sdk.edit.VideoEditActivity;
import screen.recorder.sdk.selectmedia.SelectMediaActivity;
import screen.recorder.modules.settings.SystemUICrashActivity;
import screen.recorder.utils.PermissionHelper;
import screen.recorder.utils.Preferences;
import android.os.Environment;
import android.provider.Settings;

import com.android.systemui.mediaprojection.CaptureDevice;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoTrack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import screen.recorder.R;
import screen.recorder.Thirdparty.FloatCountDownManager;
import screen.recorder.Thirdparty.popup.ScPopupDialogManager;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.dao.StorageUtils;
import screen.recorder.dao.database.DaoUtil;
import screen.recorder.dao.entity.Picture;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.event.RecordingCompleted;
import screen.recorder.modules.event.RecordingPause;
import screen.recorder.modules.event.RecordingStart;
import screen.recorder.modules.event.RecordingStop;
import screen.recorder.modules.event.ScreenShotCompleted;
import screen.recorder.modules.event.RefreshMainPicturePage;
import screen.recorder.modules.floatview.FloatWindowManager;
import screen.recorder.modules.floatview.menu.FloatMenuView;
import screen.recorder.modules.notification.RecordNotifier;
import screen.recorder.modules.notification.ScreenShotHandler;
import screen.recorder.modules.broadcast.ScReceiver;
import screen.recorder.modules.screen.basic.BasicRecorder;
import screen.recorder.modules.screen.standard.StandardRecorder;
import screen.recorder.modules.service.ScreenRecordService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording, screenshots, the float window, the notification and the receiver, driven from the
 * float ball's buttons and the notification's PendingIntents.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * The pixel checks read (5, 5) of a decoded screenshot, so the colour matches only when the
     * captured frame has MainActivity on screen.
     */
    static final int SCREEN_COLOR = 0xFFFF7A1A; // MainActivity's title bar
    Application app;
    /**
     * Started through Robolectric and registered as the binder for bindService, so code that binds
     * the service reaches this instance; tearDown destroys it.
     */
    ScreenRecordService service;
    /**
     * Holds the events posted since the last clear(); tests clear it before a step whose event
     * type may already be in the list.
     */
    final List<Object> events = new ArrayList<>();

    /**
     * Subscribing to Object receives every event type. MAIN mode queues events posted from worker
     * threads onto the main looper, so they only arrive while the looper is idled, which is why
     * waitFor keeps stepping it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // getInstance caches in a static field named instance on each of these classes. Nulling
        // the fields makes the next getInstance build against this test's app, so no views,
        // recording state or context carry over from an earlier test.
        for (Class<?> c : new Class<?>[]{ScreenRecordManager.class, FloatWindowManager.class, RecordNotifier.class,
                ScreenShotHandler.class, ImageSaver.class, StandardRecorder.class, BasicRecorder.class,
                FloatCountDownManager.class, ScPopupDialogManager.class, PickerManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Clearing the cached default bus drops the subscribers registered by earlier test objects
        // before this one registers.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Arguments are block count 1000000, free blocks 500000 and available blocks 500000 for
        // the external storage path, so free-space queries there see room to write.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // setupService runs the service's creation; the binder from onBind(null) is what the app's
        // bindService calls will connect to.
        service = Robolectric.setupService(ScreenRecordService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordService.class),
                service.onBind(null));
        // Registered after the bus reset, so the fresh default instance is the one delivering to
        // this test.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Stops anything a test left running; the 500 ms idle lets the stop and its follow-up work
        // run before the service is torn down.
        ScreenRecordManager.getInstance(app).stopRecording();
        idle(500);
        service.onDestroy();
    }

    // ---- helpers -------------------------------------------------------------------------

    /** Runs the main looper through ms of clock time, letting the worker threads run too. */
    static void idle(long ms) {
        // Advances in 10 ms slices with a 2 ms real sleep each, so idle(50) is five slices and
        // idle(3200) is 320 slices, about 640 ms of real time for worker threads to catch up.
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Polls the condition on the test thread for up to 10 seconds of wall-clock time. Between
     * polls it advances the main looper 10 ms, so queued EventBus deliveries and timers keep
     * firing as it waits.
     */
    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The event list goes into the message so a timeout shows what was posted instead.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " " + events);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    <T> T event(Class<T> type) {
        // Returns the earliest matching event in the list, or null if none was posted.
        for (Object e : events) if (type.isInstance(e)) return type.cast(e);
        return null;
    }

    /**
     * Pops started-activity intents off the queue until one targets the given class, discarding
     * the others. Popped intents are gone, so a later call sees only starts made after that point.
     */
    Intent nextActivity(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(type.getSimpleName() + " not started", intent);
        return intent;
    }

    /** The capture prompt as the user sees it: tap start, then allow capture in the system dialog. */
    void allowCapture(int recordType) {
        // Tests pass 0 on the recording path and 1 on the screenshot path, and the prompt must
        // carry the same record_type.
        Intent prompt = nextActivity(ScreenRecordPermissionPromptActivity.class);
        assertEquals(recordType, prompt.getIntExtra("record_type", -1));
        // setup() takes the prompt through create, start and resume so its confirm button exists;
        // the click starts the system capture request for a result.
        Activity activity = Robolectric.buildActivity(ScreenRecordPermissionPromptActivity.class, prompt).setup().get();
        activity.findViewById(R.id.btn_confirm).performClick();
        Intent system = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers that request with RESULT_OK and the data from CaptureDevice.grant(); the prompt
        // must then finish itself.
        shadowOf(activity).receiveResult(system, Activity.RESULT_OK, CaptureDevice.grant());
        assertTrue(activity.isFinishing());
        // Lets the prompt's forwarded answer reach the manager before the caller goes on.
        idle(50);
    }

    FloatMenuView menu(String field) {
        // Reads a private field of the float window manager by name; tests pass mainMenuView or
        // secondaryMenuView.
        return ReflectionHelpers.getField(FloatWindowManager.getInstance(app), field);
    }

    /**
     * Rebuilds the intent the notifier registered, to look up its PendingIntent. With
     * FLAG_NO_CREATE the call returns the existing PendingIntent or null. Extras play no part in
     * matching, so the request code picks the button: notificationButton(2, 2) finds the one made
     * with request code 2.
     */
    PendingIntent notificationButton(int requestCode, int key) {
        Intent intent = new Intent(app, ScReceiver.class);
        intent.setAction("screen.record.ACTION_RECORDING_NOTIFICATION");
        intent.putExtra("notify_click_key", key);
        return PendingIntent.getBroadcast(app, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
    }

    /**
     * Robolectric keeps the one Intent object the notifier reuses for all its buttons (Android
     * copies it per PendingIntent), so the button's own key is put back on a copy.
     */
    void tap(PendingIntent button, int key) {
        // Broadcasts a copy of the saved intent with notify_click_key set to the given key; the 50
        // ms idle lets the receiver act.
        app.sendBroadcast(new Intent(shadowOf(button).getSavedIntent()).putExtra("notify_click_key", key));
        idle(50);
    }

    /** The capture prompt's answer when the user allows capture (what the prompt's finish() sends). */
    void grantCapture() {
        // Skips the prompt activity entirely and hands the manager the result intent the prompt
        // would send, with RESULT_OK and granted capture data.
        Intent result = new Intent("screen.recorder.SCREEN_RECORD_PERMISSION").putExtra("result_code", Activity.RESULT_OK)
                .putExtra("data", CaptureDevice.grant());
        ScreenRecordManager.getInstance(app).sendRecordPermissionResult(app, result);
        idle(50);
    }

    /** A record session from the notification's path, today's resolution pick used up, no countdown. */
    void startRecordingSession() throws Exception {
        // Called only for what it records. The next grant then starts recording instead of opening
        // ParameterSettingActivity, as the first grant does in
        // resolutionIsPickedOncePerDayForFreeUsers.
        Preferences.shouldShowParameterSetting(app);
        // A countdown of 0 lets RecordingStart follow the grant without the countdown delay.
        PrefUtils.put(app, "pref_count_down_key", 0);
        // Clearing here lets two sessions in one test each wait for their own RecordingStart.
        events.clear();
        // Action type 0 selects recording; the prompt-based tests use 1 for the screenshot path.
        ScreenRecordManager.getInstance(app).setActionType(0);
        grantCapture();
        waitFor("recording start", () -> event(RecordingStart.class) != null);
    }

    void stopRecordingSession() throws Exception {
        // The list is not cleared here, so this relies on startRecordingSession having cleared it
        // for the current session.
        ScreenRecordManager.getInstance(app).stopRecording();
        waitFor("completed", () -> event(RecordingCompleted.class) != null);
    }

    /** The video the result page opens with. */
    Video resultVideo() throws Exception {
        // The peek does not consume the intent, so this waits until the result page is at the head
        // of the started-activity queue; nextActivity then pops it.
        waitFor("result page", () -> {
            Intent result = shadowOf(app).peekNextStartedActivity();
            return result != null && result.getComponent().getClassName().equals(RecordingCompletedActivity.class.getName());
        });
        return nextActivity(RecordingCompletedActivity.class).getParcelableExtra("video");
    }

    static Point captureSize(Context context) {
        // Looks for the display named ScreenRecorder and returns its real pixel size, or null if
        // no such display exists; tests read it while a session is running.
        for (Display display : ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            if ("ScreenRecorder".equals(display.getName())) {
                Point size = new Point();
                display.getRealSize(size);
                return size;
            }
        }
        return null;
    }

    // ---- jobs ----------------------------------------------------------------------------

    @Test
    public void recordFromFloatBallSavesVideoAndOpensResult() throws Exception {
        // The main menu's key 1000 opens the capture prompt with record_type 0.
        FloatWindowManager.getInstance(app).showFloatWindow();
        menu("mainMenuView").getMenuMap().get(1000).performClick();
        allowCapture(0);

        // first recording of the day: the one-off resolution pick, then the countdown
        Intent pick = nextActivity(ParameterSettingActivity.class);
        // The picker shows its options in a dialog, and checking the 540 radio button stores width
        // 540 straight away.
        ParameterSettingActivity picker = Robolectric.buildActivity(ParameterSettingActivity.class, pick).setup().get();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) dialog.findViewById(R.id.rb_resolution_540)).setChecked(true);
        assertEquals(540, (int) (Integer) PrefUtils.get(app, "pref_video_resolution_width_key", 0));
        idle(50);
        // After the pick the picker finishes but recording has not begun yet; 3200 ms of looper
        // time lets the countdown run out.
        assertTrue(picker.isFinishing());
        assertFalse(service.isRecording());
        idle(3200);
        waitFor("recording start", () -> event(RecordingStart.class) != null);
        assertTrue(service.isRecording());

        // While recording, the secondary menu holds the controls: key 1004 pauses and key 1005
        // stops.
        menu("secondaryMenuView").getMenuMap().get(1004).performClick();
        waitFor("pause", () -> event(RecordingPause.class) != null);
        assertTrue(event(RecordingPause.class).getIsPause());
        assertTrue(ScreenRecordManager.getInstance(app).isPaused());

        menu("secondaryMenuView").getMenuMap().get(1005).performClick();
        waitFor("completed", () -> event(RecordingCompleted.class) != null);
        // A stop posts both RecordingStop and RecordingCompleted.
        assertNotNull(event(RecordingStop.class));
        Video shown = resultVideo();
        File file = new File(shown.path);
        assertTrue(file.exists());
        assertEquals(new File(StorageUtils.getVideoDirectory(app)), file.getParentFile());
        // Checks that the shown video is in the database list, using Video's equals.
        assertTrue(DaoUtil.getVideoList(app).contains(shown));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotFromNotificationSavesPictureAndOpensResult() throws Exception {
        PrefUtils.put(app, "pref_guide_float", false); // a returning user: no guide over the screen
        // MainActivity on screen is what puts SCREEN_COLOR at the top-left of the captured frame.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The button made with request code 2, sent with key 2, takes the screenshot path and
        // opens the prompt with record_type 1.
        tap(notificationButton(2, 2), 2);
        allowCapture(1);
        waitFor("screenshot", () -> event(ScreenShotCompleted.class) != null);
        idle(3200); // the thumbnail popup goes away, then the result page opens
        Picture shown = nextActivity(ScreenShotCompletedActivity.class).getParcelableExtra("picture");
        assertEquals(new File(StorageUtils.getScreenshotDirectory(app)), new File(shown.path).getParentFile());
        boolean listed = false;
        // Matches by path, since the listed entries are separate objects from the parcelled one.
        for (Picture p : DaoUtil.getPictureList(app)) listed |= p.path.equals(shown.path);
        assertTrue(listed);
        Bitmap saved = BitmapFactory.decodeFile(shown.path);
        // The saved image is as wide as the display in pixels.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, saved.getWidth());
        assertEquals(SCREEN_COLOR, saved.getPixel(5, 5));
        // The projection is released once the shot is saved.
        assertEquals(null, ScreenRecordManager.getInstance(app).getMediaProjection());

        // a second one right after, from the float ball: the ball hides for the shot and comes back
        events.clear();
        FloatWindowManager.getInstance(app).showFloatWindow();
        // Kept before the shot so the same view's attachment can be checked afterwards.
        View ball = ReflectionHelpers.getField(FloatWindowManager.getInstance(app), "ballView");
        menu("mainMenuView").getMenuMap().get(1001).performClick();
        allowCapture(1);
        waitFor("second screenshot", () -> event(ScreenShotCompleted.class) != null);
        idle(3200);
        String second = nextActivity(ScreenShotCompletedActivity.class).<Picture>getParcelableExtra("picture").path;
        assertEquals(SCREEN_COLOR, BitmapFactory.decodeFile(second).getPixel(5, 5));
        assertTrue(ball.isAttachedToWindow());

        // both in the edit hub's picture picker
        Activity hub = Robolectric.buildActivity(ImageEditActivity.class).setup().get();
        // The picker fills its grid asynchronously; the count of 2 covers both screenshots taken
        // above.
        waitFor("picker", () -> {
            GridView grid = (GridView) hub.findViewById(R.id.gridview);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 2;
        });

        // the screenshot notification's delete button
        events.clear();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fires the second action of notification 1002; the file goes away, the notification is
        // cancelled, and a RefreshMainPicturePage event is posted.
        shadowOf(nm).getNotification(1002).actions[1].actionIntent.send();
        idle(50);
        assertFalse(new File(second).exists());
        assertEquals(null, shadowOf(nm).getNotification(1002));
        assertNotNull(event(RefreshMainPicturePage.class));
    }

    @Test
    public void screenshotWithTheCardUnmountedKeepsTheBall() {
        FloatWindowManager.getInstance(app).showFloatWindow();
        View ball = ReflectionHelpers.getField(FloatWindowManager.getInstance(app), "ballView");
        // Storage is removed only after the ball is shown, so just the screenshot step sees it
        // missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        menu("mainMenuView").getMenuMap().get(1001).performClick();
        assertEquals(app.getString(R.string.main_sd_not_exist), ShadowToast.getTextOfLatestToast());
        // Lets any hide or show posted by the click run before the ball's attachment is checked.
        idle(20);
        assertTrue(ball.isAttachedToWindow());
    }

    @Test
    public void twoRecordingsAreListedInTheClipPickerAndMakeTheTimeline() throws Exception {
        // Each session consumes its own result page, so the second resultVideo() call finds the
        // second video.
        startRecordingSession();
        stopRecordingSession();
        String first = resultVideo().path;
        startRecordingSession();
        stopRecordingSession();
        String second = resultVideo().path;

        SelectMediaActivity picker = Robolectric.buildActivity(SelectMediaActivity.class).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.media_list);
        // Both recordings are listed; clicking rows 0 and 1 selects both before Next opens the
        // editor.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        picker.findViewById(R.id.btn_next).performClick();
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, nextActivity(VideoEditActivity.class)).setup().get();
        // Reads the editor's private timeline field by name and checks its first video track.
        NvsVideoTrack track = ReflectionHelpers.<NvsTimeline>getField(editor, "timeline").getVideoTrackByIndex(0);
        assertEquals(2, track.getClipCount());
        assertEquals(second, track.getClipByIndex(0).getFilePath()); // newest first
        assertEquals(first, track.getClipByIndex(1).getFilePath());
    }

    @Test
    public void resultPagesShowAnAdThatLoadsAfterTheyOpened() throws Exception {
        NativeAdManager ads = NativeAdManager.getInstance(app);
        // With no ad loaded, both result pages open with their ad area hidden.
        ads.dismiss(); // no ad loaded yet: the pages open with their ad area hidden
        Video video = new Video();
        // The paths point into the real video and screenshot directories, but no file is written
        // there; the pages open anyway.
        video.path = new File(StorageUtils.getVideoDirectory(app), "made.mp4").getPath();
        Picture picture = new Picture();
        picture.path = new File(StorageUtils.getScreenshotDirectory(app), "shot.png").getPath();
        Activity[] pages = {
                Robolectric.buildActivity(RecordingCompletedActivity.class,
                        new Intent(app, RecordingCompletedActivity.class).putExtra("video", video)).setup().get(),
                Robolectric.buildActivity(ScreenShotCompletedActivity.class,
                        new Intent(app, ScreenShotCompletedActivity.class).putExtra("picture", picture)).setup().get()};
        for (Activity page : pages) assertEquals(View.GONE, page.findViewById(R.id.result_ad_layout).getVisibility());
        // The ad loads after both pages exist, so each page must react to the late load: one child
        // in its container and a visible ad layout.
        ads.load(app);
        waitFor("ad", () -> ads.getNativeAd() != null);
        idle(50);
        for (Activity page : pages) {
            assertEquals(1, ((android.view.ViewGroup) page.findViewById(R.id.native_ad_container)).getChildCount());
            assertEquals(View.VISIBLE, page.findViewById(R.id.result_ad_layout).getVisibility());
        }
    }

    @Test
    public void storageRefusedForGoodSendsThePromptsButtonToTheAppSettings() {
        // Storage is denied here, so the prompt asks for it instead of going on to capture.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ScreenRecordManager.getInstance(app).setActionType(1);
        ScreenRecordManager.getInstance(app).prepare(app);
        ScreenRecordPermissionPromptActivity prompt = Robolectric.buildActivity(ScreenRecordPermissionPromptActivity.class,
                nextActivity(ScreenRecordPermissionPromptActivity.class)).setup().get();
        prompt.findViewById(R.id.btn_confirm).performClick();
        // The permission request from the prompt uses request code 6, the same code fed back
        // below.
        assertEquals(6, shadowOf(prompt).getLastRequestedPermission().requestCode);
        // refused with "don't ask again": the system then offers no rationale
        prompt.onRequestPermissionsResult(6, PermissionHelper.STORAGE_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // With both permissions refused, the prompt's dialog button leads to the app's details
        // page in system settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_on).performClick();
        Intent settings = shadowOf(prompt).getNextStartedActivity();
        // The null guard makes a missing start fail the assertion with a message instead of
        // throwing.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings == null ? null : settings.getAction());
    }

    @Test
    public void shakeStopsRecordingWhenEnabled() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Adds an accelerometer for the shake listener to find; without it no sensor events reach
        // the listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        PrefUtils.put(app, "pref_enable_shake_key", true);
        startRecordingSession();
        // Sends a reading of (30, 0, 9.8), a magnitude of about 31.6 m/s², against the 9.8 of
        // gravity alone; recording must stop in response.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{30f, 0f, 9.8f})
                .setTimestamp(1).build());
        waitFor("stop", () -> event(RecordingStop.class) != null);
        assertFalse(service.isRecording());
    }

    @Test
    public void capturePromptVanishingAtOnceOpensSystemUiCrashPage() {
        ScreenRecordManager.getInstance(app).setActionType(1);
        ScreenRecordManager.getInstance(app).prepare(app);
        Intent prompt = nextActivity(ScreenRecordPermissionPromptActivity.class);
        org.robolectric.android.controller.ActivityController<ScreenRecordPermissionPromptActivity> controller =
                Robolectric.buildActivity(ScreenRecordPermissionPromptActivity.class, prompt).setup();
        // The confirm click starts the capture request, then the prompt is destroyed before any
        // result arrives.
        controller.get().findViewById(R.id.btn_confirm).performClick();
        controller.pause().stop().destroy();
        // That path must open SystemUICrashActivity and leave no projection held.
        nextActivity(SystemUICrashActivity.class);
        assertEquals(null, ScreenRecordManager.getInstance(app).getMediaProjection());
    }

    @Test
    public void notificationButtonsFollowTheRecordingAndOpenScreens() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Before any recording, key 1 opens MainActivity with start_mode 1 and key 9 (request code
        // 8) opens ToolsActivity.
        tap(notificationButton(1, 1), 1);
        Intent main = nextActivity(MainActivity.class);
        assertEquals(1, main.getIntExtra("start_mode", 0));
        tap(notificationButton(8, 9), 9);
        nextActivity(ToolsActivity.class);

        startRecordingSession();
        idle(50);
        // Inflates the posted notification 1000's RemoteViews so its texts and visibilities can be
        // read.
        View views = shadowOf(nm).getNotification(1000).contentView.apply(app, null);
        assertEquals(app.getString(R.string.notification_stop), ((TextView) views.findViewById(R.id.iv_main)).getText().toString());
        assertEquals(View.GONE, views.findViewById(R.id.iv_close).getVisibility());
        // While recording, key 0 pauses and key 1 stops, the same key that opened MainActivity
        // when nothing was recording.
        tap(notificationButton(0, 0), 0);
        waitFor("pause", () -> event(RecordingPause.class) != null);
        assertTrue(ScreenRecordManager.getInstance(app).isPaused());
        tap(notificationButton(1, 1), 1);
        waitFor("completed", () -> event(RecordingCompleted.class) != null);
        views = shadowOf(nm).getNotification(1000).contentView.apply(app, null);
        // After completion the notification shows the record text again.
        assertEquals(app.getString(R.string.notification_record), ((TextView) views.findViewById(R.id.iv_recording_start)).getText().toString());
    }

    @Test
    public void liveNotificationToolsOpenTheLiveToolsDialog() {
        RecordNotifier.getInstance(app).showLivingNotification();
        Intent tools = new Intent(app, ScReceiver.class).setAction("screen.record.ACTION_LIVING_NOTIFICATION")
                .putExtra("notify_click_key", 12);
        // Request code 8 is also used on the recording action, but the action differs, so this
        // finds the living notification's PendingIntent.
        tap(PendingIntent.getBroadcast(app, 8, tools, PendingIntent.FLAG_NO_CREATE), 12);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // the camera item goes to the receiver's camera button, which needs the camera permission
        dialog.getListView().performItemClick(null, 1, 1);
        idle(50);
        // No camera permission is granted in setUp, so the camera item ends in the camera
        // permission toast.
        assertEquals(app.getString(R.string.permission_prompt_explain_camera), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void floatBallDocksToNearerEdgeAndShowsThePauseMenuWhileRecording() throws Exception {
        FloatWindowManager manager = FloatWindowManager.getInstance(app);
        manager.showFloatWindow();
        View ball = ReflectionHelpers.getField(manager, "ballView");
        int y = manager.getBallPoint().y;
        // The ball moves by the touch delta: the finger goes from y+10 to y+110, so the ball moves
        // 100 down. It is dropped at x 60, nearer the left edge, so it docks at x 0, giving (0,
        // y+100).
        ball.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, manager.screenWidth - 10, y + 10, 0));
        ball.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, y + 110, 0));
        ball.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, y + 110, 0));
        assertEquals(new Point(0, y + 100), manager.getBallPoint());
        // turned to landscape: the ball stays on its edge, kept inside the shorter screen
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        assertTrue(manager.screenWidth > manager.screenHeight);
        assertEquals(new Point(0, manager.screenHeight - manager.getBallSize()), manager.getBallPoint());

        ball.performClick();
        idle(20);
        assertTrue(menu("mainMenuView").isAttachedToWindow());
        // The main menu's first item must not be pushed past the left edge while the ball sits at
        // x 0.
        assertTrue(menu("mainMenuView").getMenuMap().get(1000).getX() >= 0);
        startRecordingSession();
        // While recording, a tap opens the secondary menu instead of the main one.
        ball.performClick();
        idle(20);
        assertTrue(menu("secondaryMenuView").isAttachedToWindow());
        assertFalse(menu("mainMenuView").isAttachedToWindow());
        stopRecordingSession();
    }

    @Test
    public void draggingTheBallShowsTheLiveBubbleAndDroppingItThereOpensLive() throws Exception {
        FloatWindowManager manager = FloatWindowManager.getInstance(app);
        manager.showFloatWindow();
        View ball = ReflectionHelpers.getField(manager, "ballView");
        View bubble = ReflectionHelpers.getField(manager, "liveBubbleView");
        Point at = manager.getBallPoint();
        ball.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        // Dragging shows the live bubble. The drop at y 100 moves the ball by 100 minus its start
        // y, so it lands at (0, 100), away from the bubble, and no activity starts.
        ball.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 100, 0));
        assertEquals(View.VISIBLE, bubble.getVisibility());
        ball.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 100, 0));
        assertEquals(View.GONE, bubble.getVisibility());
        assertEquals(new Point(0, 100), manager.getBallPoint());
        assertEquals(null, shadowOf(app).peekNextStartedActivity());

        // turned to landscape, the ball dropped on the bottom centre of the screen
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        // These put the ball's centre at (screenWidth/2, screenHeight - liveBubbleSize/2), the
        // bubble's centre if it sits at the bottom centre of the screen.
        int x = manager.screenWidth / 2 - manager.getBallSize() / 2;
        int y = manager.screenHeight - manager.getLiveBubbleSize() / 2 - manager.getBallSize() / 2;
        // The touch starts at (0, 100), where the ball was left, so the delta carries it exactly
        // to (x, y).
        ball.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        ball.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        ball.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        nextActivity(screen.recorder.modules.live.platforms.SelectPlatformsActivity.class);
        assertEquals(View.GONE, bubble.getVisibility());

        // While recording the bubble stays hidden during the drag, and the same drop only shows a
        // toast.
        startRecordingSession();
        at = manager.getBallPoint();
        ball.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        ball.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        assertEquals(View.GONE, bubble.getVisibility());
        ball.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(app.getString(R.string.ytb_screen_use_live), ShadowToast.getTextOfLatestToast());
        stopRecordingSession();
    }

    // ---- rules the jobs rest on ------------------------------------------------------------

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void captureSizeIsClampedToTheScreenStretchedToItsAspectAndRoundedTo16() throws Exception {
        // The screen is 360x640 dp at xxhdpi (3x), that is 1080x1920 px. Width 1080 is within the
        // screen; its height follows the screen aspect, 1080×1920/1080 = 1920, so the 2400 goes
        // unused. 1080 becomes 1088 (68×16) and 1920 is already 120×16.
        PrefUtils.put(app, "pref_video_resolution_width_key", 1080);
        PrefUtils.put(app, "pref_video_resolution_height_key", 2400);
        startRecordingSession();
        assertEquals(new Point(1088, 1920), captureSize(app));
        stopRecordingSession();

        // Width 500 gives height 500×1920/1080 ≈ 888.9, which becomes 896 (56×16). Width 500
        // becomes 512 (32×16), so these values are raised to the next multiple of 16.
        PrefUtils.put(app, "pref_video_resolution_width_key", 500);
        PrefUtils.put(app, "pref_video_resolution_height_key", 2000);
        startRecordingSession();
        assertEquals(new Point(512, 896), captureSize(app));
        stopRecordingSession();

        // In landscape the same preferences give the swapped size.
        RuntimeEnvironment.setQualifiers("+land");
        startRecordingSession();
        assertEquals(new Point(896, 512), captureSize(app));
        stopRecordingSession();
    }

    @Test
    public void pauseAndResumeOnlyActWhileRecording() throws Exception {
        ScreenRecordManager manager = ScreenRecordManager.getInstance(app);
        // Pausing with nothing recording has no effect.
        manager.pauseRecording();
        assertFalse(manager.isPaused());
        startRecordingSession();
        // Resuming before any pause posts nothing, which is why only one RecordingPause follows
        // the pause.
        manager.resumeRecording();
        manager.pauseRecording();
        waitFor("pause", () -> event(RecordingPause.class) != null);
        assertEquals(1, count(RecordingPause.class));
        assertTrue(event(RecordingPause.class).getIsPause());
        manager.resumeRecording();
        waitFor("resume", () -> count(RecordingPause.class) == 2);
        // The resume posts a second RecordingPause whose flag is false, and it is the last event
        // in the list.
        assertFalse(((RecordingPause) events.get(events.size() - 1)).getIsPause());
        assertFalse(manager.isPaused());
        stopRecordingSession();
    }

    @Test
    public void basicModeRecordsASegmentPerRunAndJoinsThem() throws Exception {
        // Record mode 1 is the basic recorder, which writes numbered segments under .temp in the
        // video directory.
        PrefUtils.put(app, "pref_record_mode", 1);
        String temp = new File(StorageUtils.getVideoDirectory(app), ".temp").getPath() + File.separator;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 480);
        // The two segments are registered with 3000 and 2000 bytes of samples, so the joined file
        // must be 3000 + 2000 = 5000 bytes long.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(temp + "segment_0.mp4"), format, new byte[3000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(temp + "segment_1.mp4"), format, new byte[2000]);
        startRecordingSession();
        // The pause and resume split the session into segment_0 and segment_1 and post two
        // RecordingPause events.
        ScreenRecordManager.getInstance(app).pauseRecording();
        ScreenRecordManager.getInstance(app).resumeRecording();
        assertEquals(2, count(RecordingPause.class));
        stopRecordingSession();
        assertEquals(5000, new File(resultVideo().path).length());
    }

    @Test
    public void resolutionIsPickedOncePerDayForFreeUsers() throws Exception {
        ScreenRecordManager.getInstance(app).setActionType(0);
        // Nothing has used up today's pick, so the first grant opens the picker and recording does
        // not start.
        grantCapture();
        nextActivity(ParameterSettingActivity.class);
        assertFalse(service.isRecording());
        // Releases the first attempt so the next grant starts a new session.
        ScreenRecordManager.getInstance(app).release();

        PrefUtils.put(app, "pref_count_down_key", 0);
        grantCapture();
        waitFor("recording start", () -> event(RecordingStart.class) != null);
        // The second grant the same day queues no new activity, because nextActivity already
        // popped the picker.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        stopRecordingSession();
    }

    /**
     * Counts matching events, for types that are posted more than once in a test.
     */
    int count(Class<?> type) {
        int n = 0;
        for (Object e : events) if (type.isInstance(e)) n++;
        return n;
    }
}
