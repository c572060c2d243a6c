package screen.recorder.modules.screen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.systemui.mediaprojection.CaptureDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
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
@Config(shadows = {RecordingTest.ScreenFrames.class, RecordingTest.MediaScanner.class})
public class RecordingTest {

    Application app;
    ScreenRecordService service;
    final List<Object> events = new ArrayList<>();

    @Subscribe
    public void on(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{ScreenRecordManager.class, FloatWindowManager.class, RecordNotifier.class,
                ScreenShotHandler.class, ImageSaver.class, StandardRecorder.class, BasicRecorder.class,
                FloatCountDownManager.class, ScPopupDialogManager.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        service = Robolectric.setupService(ScreenRecordService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecordService.class),
                service.onBind(null));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        ScreenRecordManager.getInstance(app).stopRecording();
        idle(500);
        service.onDestroy();
    }

    // ---- helpers -------------------------------------------------------------------------

    /** Runs the main looper through ms of clock time, letting the worker threads run too. */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException ignored) {
            }
        }
    }

    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " " + events);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    <T> T event(Class<T> type) {
        for (Object e : events) if (type.isInstance(e)) return type.cast(e);
        return null;
    }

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
        Intent prompt = nextActivity(ScreenRecordPermissionPromptActivity.class);
        assertEquals(recordType, prompt.getIntExtra("record_type", -1));
        Activity activity = Robolectric.buildActivity(ScreenRecordPermissionPromptActivity.class, prompt).setup().get();
        activity.findViewById(R.id.btn_confirm).performClick();
        Intent system = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(system, Activity.RESULT_OK, CaptureDevice.grant());
        assertTrue(activity.isFinishing());
        idle(50);
    }

    FloatMenuView menu(String field) {
        return ReflectionHelpers.getField(FloatWindowManager.getInstance(app), field);
    }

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
        app.sendBroadcast(new Intent(shadowOf(button).getSavedIntent()).putExtra("notify_click_key", key));
        idle(50);
    }

    // ---- jobs ----------------------------------------------------------------------------

    @Test
    public void recordFromFloatBallSavesVideoAndOpensResult() throws Exception {
        FloatWindowManager.getInstance(app).show2();
        menu("mainMenuView").getMenuMap().get(1000).performClick();
        allowCapture(0);

        // first recording of the day: the one-off resolution pick, then the countdown
        Intent pick = nextActivity(ParameterSettingActivity.class);
        ParameterSettingActivity picker = Robolectric.buildActivity(ParameterSettingActivity.class, pick).setup().get();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) dialog.findViewById(R.id.rb_resolution_540)).setChecked(true);
        assertEquals(540, (int) (Integer) PrefUtils.get(app, "pref_video_resolution_width_key", 0));
        idle(50);
        assertTrue(picker.isFinishing());
        assertFalse(service.isRecording());
        idle(3200);
        waitFor("recording start", () -> event(RecordingStart.class) != null);
        assertTrue(service.isRecording());

        menu("secondaryMenuView").getMenuMap().get(1004).performClick();
        waitFor("pause", () -> event(RecordingPause.class) != null);
        assertTrue(event(RecordingPause.class).getIsPause());
        assertTrue(ScreenRecordManager.getInstance(app).isPaused());

        menu("secondaryMenuView").getMenuMap().get(1005).performClick();
        waitFor("completed", () -> event(RecordingCompleted.class) != null);
        assertNotNull(event(RecordingStop.class));
        List<Video> videos = DaoUtil.getVideoList(app);
        assertEquals(1, videos.size());
        File file = new File(videos.get(0).path);
        assertTrue(file.exists());
        assertEquals(new File(StorageUtils.getVideoDirectory(app)), file.getParentFile());
        waitFor("result page", () -> {
            Intent result = shadowOf(app).peekNextStartedActivity();
            return result != null && result.getComponent().getClassName().equals(RecordingCompletedActivity.class.getName());
        });
        Video shown = nextActivity(RecordingCompletedActivity.class).getParcelableExtra("video");
        assertEquals(file.getPath(), shown.path);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotFromNotificationSavesPictureAndOpensResult() throws Exception {
        tap(notificationButton(2, 2), 2);
        allowCapture(1);
        waitFor("screenshot", () -> event(ScreenShotCompleted.class) != null);
        List<Picture> pictures = DaoUtil.getPictureList(app);
        assertEquals(1, pictures.size());
        Bitmap saved = BitmapFactory.decodeFile(pictures.get(0).path);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, saved.getWidth());
        assertEquals(ScreenFrames.COLOR, saved.getPixel(saved.getWidth() - 1, saved.getHeight() - 1));
        idle(3200); // the thumbnail popup goes away, then the result page opens
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1002));
        Picture shown = nextActivity(ScreenShotCompletedActivity.class).getParcelableExtra("picture");
        assertEquals(pictures.get(0).path, shown.path);
        assertEquals(null, ScreenRecordManager.getInstance(app).getMediaProjection());
    }

    // ---- the device and the system media scanner, as Robolectric lacks them ----------------

    /** The screen: a reader fed by the projection gets a frame (rows padded past the width). */
    @Implements(ImageReader.class)
    public static class ScreenFrames extends ShadowImageReader {
        // red equals blue, so the host's byte order (RGBA on devices, BGRA on some hosts) does not matter
        static final int COLOR = 0xFF30C030;
        @RealObject
        ImageReader reader;

        @Implementation
        protected void setOnImageAvailableListener(final ImageReader.OnImageAvailableListener listener, Handler handler) {
            if (listener == null) return;
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> listener.onImageAvailable(reader));
        }

        @Implementation
        protected Image acquireLatestImage() {
            final int width = reader.getWidth(), height = reader.getHeight(), stride = width * 4 + 64;
            final ByteBuffer buffer = ByteBuffer.allocate(stride * height);
            for (int i = 0; i < stride * height; i += 4) {
                buffer.put(i, (byte) 0x30).put(i + 1, (byte) 0xC0).put(i + 2, (byte) 0x30).put(i + 3, (byte) 0xFF);
            }
            final Image.Plane plane = new Image.Plane() {
                public int getRowStride() { return stride; }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return buffer; }
            };
            return new Image() {
                public int getFormat() { return reader.getImageFormat(); }
                public int getWidth() { return width; }
                public int getHeight() { return height; }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public Plane[] getPlanes() { return new Plane[]{plane}; }
                public void close() { }
            };
        }
    }

    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                MediaStoreProvider.files.add(new File(path));
                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStoreProvider.files.size());
                if (callback != null) callback.onScanCompleted(path, uri);
            }
        }
    }

    public static class MediaStoreProvider extends ContentProvider {
        static final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            files.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            long id = ContentUris.parseId(uri);
            File file = files.get((int) id - 1);
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.DATE_MODIFIED});
            cursor.addRow(new Object[]{id, file.getPath(), file.getName(), "video/mp4", file.length(), 0,
                    file.lastModified() / 1000, file.lastModified() / 1000});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
