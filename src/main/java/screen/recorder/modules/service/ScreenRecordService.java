/*
 * Runs a bound, foreground Android service that records the screen or takes screenshots through a
 * MediaProjection, which callers must hand over with setMediaProjection first. startRecording
 * builds a ParameterConfig from preferences and the screen size, fits it to the first AVC encoder
 * found, then starts the standard recorder (mode 0) or the basic recorder (mode 1). The recorders'
 * listener callbacks update the shared recording, paused and failed flags and post EventBus
 * events. A ServiceHandler on a background HandlerThread handles numbered messages: an hourly
 * report, the wait for an ad before the completed page, merging basic-recorder segments, a
 * ten-second free-storage poll, and showing or hiding a progress popup. When a recording ends,
 * scanAndSaveVideo has the media scanner index the file, stores a Video row, and opens
 * RecordingCompletedActivity; reset clears the per-recording state before the next start.
 */
package screen.recorder.modules.service;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;

import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import screen.recorder.Thirdparty.popup.ScPopupDialogManager;
import screen.recorder.common.firebase.remoteconfig.FirebaseReporter;
import screen.recorder.common.util.EventLogger;
import screen.recorder.common.util.PrefUtils;
import screen.recorder.common.util.ProStatus;
import screen.recorder.dao.StorageUtils;
import screen.recorder.dao.database.DaoUtil;
import screen.recorder.dao.entity.Video;
import screen.recorder.modules.event.RecordingCompleted;
import screen.recorder.modules.event.RecordingError;
import screen.recorder.modules.event.RecordingPause;
import screen.recorder.modules.event.RecordingStart;
import screen.recorder.modules.event.RecordingStop;
import screen.recorder.modules.event.RefreshMainVideoPage;
import screen.recorder.modules.event.RefreshPlayVideoPage;
import screen.recorder.modules.event.ScreenShotError;
import screen.recorder.modules.floatview.FloatWindowManager;
import screen.recorder.modules.notification.RecordNotifier;
import screen.recorder.modules.screen.ImageSaver;
import screen.recorder.modules.screen.NativeAdManager;
import screen.recorder.modules.screen.RecordingCompletedActivity;
import screen.recorder.modules.screen.ScreenRecordManager;
import screen.recorder.modules.screen.basic.BasicRecorder;
import screen.recorder.modules.screen.merge.VideoMerger;
import screen.recorder.modules.screen.standard.StandardRecorder;
import screen.recorder.modules.screen.standard.StandardRecorderListener;
import screen.recorder.utils.AppUtils;
import screen.recorder.utils.DisplayUtils;
import screen.recorder.utils.VideoQuery;
import screen.recorder.utils.asynctask.AsyncTaskEx;
import screen.recorder.utils.asynctask.AsyncTaskManager;

public class ScreenRecordService extends Service {

    private static final String TAG = "ScreenRecordService";
    /**
     * Used when the frame-rate preference is absent, and as the replacement for 60 fps on models
     * whose name contains "LG".
     */
    private static int DEFAULT_FRAME_RATE = 30; // 30 fps
    /**
     * Used when the quality preference is absent; checkParameter may still lower it to fit the
     * encoder.
     */
    private static int DEFAULT_BIT_RATE = 5 * 1024 * 1024; // 5 Mbps
    private static String DEVICE_MODEL = Build.MODEL;

    /**
     * Stays null until setMediaProjection is called; startRecording and takeScreenshot then post
     * error events instead of starting.
     */
    private MediaProjection mediaProjection;
    private BasicRecorder basicRecorder = null;
    private StandardRecorder standardRecorder = null;
    private ImageSaver screenshotRecorder = null;
    private ServiceHandler serviceHandler;
    private Looper serviceLooper;
    private AsyncTaskManager taskExecutor;

    /**
     * Set when there is no save directory or when a recorder reports an error. While it is set,
     * scanAndSaveVideo saves nothing, and only reset clears it.
     */
    private boolean failed;
    private boolean paused;
    /**
     * Set by startRecording as soon as a recorder is started, set again by the recorders' onStart
     * callbacks, and cleared by stopRecording and reset.
     */
    private boolean recording;
    /**
     * Upper bounds for the requested size, taken from the screen size and swapped for landscape in
     * buildParameterConfig.
     */
    private int limitWidth = 720, limitHeight = 1280;
    /**
     * Recomputed on every buildParameterConfig call; orientation and adaptResolution read width
     * and height after the clamping.
     */
    private int width, height, frameRate, bitRate, dpi;
    // 0 = landscape, 1 = portrait
    private int orientation = 1;
    /**
     * Wall-clock milliseconds used to work out a duration when the media store reports none for
     * the saved video.
     */
    private long startTime, stopTime, pauseTime, resumeTime;
    /**
     * Screen size in portrait terms (width is the shorter side), filled in onCreate; until then
     * these defaults apply.
     */
    private int screenWidth = 720, screenHeight = 1280;
    private String saveDir;
    /**
     * In basic mode, filePath is replaced with the merged output path before the scan.
     */
    private String filePath, fileName;
    // 0 = standard, 1 = basic
    private int recordMode = 1;
    private List<Double> frameTimes = new ArrayList<>();
    /**
     * Counts the 250 ms resends of message 1; scanAndSaveVideo resets it to 0 before the first
     * wait message.
     */
    private int retryCount = 0;

    /**
     * Mutable bundle of output file and encoder settings. checkParameter writes its adjusted
     * values back into the same instance, and that instance is handed to the recorder.
     */
    public static class ParameterConfig {
        public File mOutFile;
        public int mWidth, mHeight;
        public int mFrameRate;
        public int mEncodingRate;
        public int mDpi;

        ParameterConfig(File outFile, int width, int height, int frameRate, int encodingRate, int dpi) {
            this.mOutFile = outFile;
            this.mWidth = width;
            this.mHeight = height;
            this.mFrameRate = frameRate;
            this.mEncodingRate = encodingRate;
            this.mDpi = dpi;
        }

        @Override
        public String toString() {
            return "ParameterConfig{" +
                    "mOutFile=" + mOutFile +
                    ", mWidth=" + mWidth +
                    ", mHeight=" + mHeight +
                    ", mFrameRate=" + mFrameRate +
                    ", mEncodingRate=" + mEncodingRate +
                    ", mDpi=" + mDpi +
                    '}';
        }
    }

    /**
     * Returned by onBind so that bound clients can call this service's public methods directly on
     * their own threads.
     */
    public class ServiceBinder extends Binder {
        public ScreenRecordService getService() {
            return ScreenRecordService.this;
        }
    }

    /**
     * Runs on the background HandlerThread created in onCreate. Messages 0 to 5 come from
     * onCreate, scanAndSaveVideo, showCompletedPage, startRecording and the basic recorder's
     * onStop.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){
                // periodic firebase report
                case 0:
                    // Message 0 is sent once in onCreate and then reschedules itself every hour;
                    // only removeCallbacksAndMessages in onDestroy ends the loop.
                    FirebaseReporter.getInstance().report();
                    serviceHandler.sendEmptyMessageDelayed(0, AlarmManager.INTERVAL_HOUR);
                break;

                // show the completed page once the ad is no longer loading
                case 1:

                    NativeAdManager nativeAdManager = NativeAdManager.getInstance(getApplicationContext());
                    Video video = (Video) msg.obj;

                    // The page waits at most twelve resends: retryCount starts at 0, and each
                    // resend adds 1 and waits 250 ms, so after 12 × 250 ms = 3000 ms the page is
                    // shown whatever the ad state.
                    if (retryCount != 12 && nativeAdManager.getState() == 1) {
                        // A fresh Message is built because the Looper recycles the message being
                        // handled once handleMessage returns, so msg itself cannot be sent again.
                        Message completedMsg = new Message();
                        completedMsg.what = 1;
                        completedMsg.obj = video;
                        sendMessageDelayed(completedMsg, 250L);
                        retryCount++;
                        return;
                    }

                    // showCompletedPage also sends message 5, which dismisses the progress popup
                    // shown while saving.
                    showCompletedPage(video);
                break;

                // merge the temporary files of the basic recorder
                case 2:

                    Bundle msgData = msg.getData();
                    if (msgData == null) return;

                    // These keys match the ones written by the basic recorder's onStop listener.
                    ArrayList<String> tempFiles = msgData.getStringArrayList("temp_file");
                    String outFile = msgData.getString("out_file");

                    // The merge runs on taskExecutor. On success, the merged file becomes filePath
                    // and takes the same scan-and-save path as a standard recording. On failure,
                    // nothing is saved and no popup or page appears.
                    AsyncTaskEx<Void, Void, String> task = new AsyncTaskEx<Void, Void, String>() {

                        @Override
                        public String doInBackground(Void... voids) {
                            if (VideoMerger.merge(tempFiles, outFile)) {
                                return outFile;
                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(String filePath) {
                            if (!TextUtils.isEmpty(filePath)) {
                                ScreenRecordService.this.filePath = filePath;
                                scanAndSaveVideo();
                            }
                        }
                    };

                    if (taskExecutor != null) {
                        taskExecutor.execute(task);
                    }
                break;

                // free storage check, in MB
                case 3:

                    // Converts bytes to MB with integer division; the 100 MB threshold equals
                    // 104,857,600 bytes.
                    long storageAvailable = StorageUtils.getAvailableStorageSize() / (1024 * 1024);
                    // At 100 MB or less, the recording manager is told about low storage and
                    // released, and polling stops. Otherwise the check runs again in 10 s;
                    // removing any queued check first keeps only one pending.
                    if (storageAvailable <= 100L) {
                        ScreenRecordManager.getInstance(getApplicationContext())
                                .onLowStorage(getApplicationContext());
                        ScreenRecordManager.getInstance(getApplicationContext()).release();
                        serviceHandler.removeMessages(3);
                    }else {
                        serviceHandler.removeMessages(3);
                        serviceHandler.sendEmptyMessageDelayed(3, 10000L);
                    }
                break;

                // Message 4 is sent by scanAndSaveVideo before the media scan begins.
                case 4:

                    ScPopupDialogManager.getInstance(getApplicationContext())
                            .showCircleProgressBarPopup();
                break;

                // Message 5 is sent by showCompletedPage and by the branches of scanAndSaveVideo
                // where nothing will be shown.
                case 5:

                    ScPopupDialogManager.getInstance(getApplicationContext())
                            .dismissCircleProgressBarPopup();
                break;

            }
        }
    }

    /**
     * Called from the handler thread or from the scan callback. FLAG_ACTIVITY_NEW_TASK is required
     * because the activity is started from a Service context rather than from an Activity.
     */
    private void showCompletedPage(Video video) {
        if (serviceHandler != null) {
            serviceHandler.sendEmptyMessage(5);
        }
        Intent intent = new Intent();
        intent.setClass(this, RecordingCompletedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("video", video);
        startActivity(intent);
    }

    /**
     * Steps run in order: choose the file name, read the size preference, swap it for landscape,
     * clamp it to the screen, read frame and bit rates, apply the model tweak, set orientation,
     * zero the timestamps, match the screen aspect, then fit the encoder. It also stores the
     * starting orientation in preferences.
     */
    private ParameterConfig buildParameterConfig() {

        saveDir = StorageUtils.getVideoDirectory(getApplicationContext());
        // An empty save directory does not stop the build; the config is still returned, and only
        // the later save is skipped because failed is set.
        if (TextUtils.isEmpty(saveDir)) {
            failed = true;
        }

        // The name has one-second resolution, so two recordings started within the same second get
        // the same file name.
        fileName = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new java.util.Date()) + ".mp4";
        // Plain concatenation, so saveDir must already end with a path separator.
        filePath = saveDir + fileName;

        // The casts assume the stored preference values are Integers.
        width = (int) PrefUtils.get(getApplicationContext(),
                "pref_video_resolution_width_key",
                720);
        height = (int) PrefUtils.get(getApplicationContext(),
                "pref_video_resolution_height_key",
                1280);

        // Example: on a 720x1280 screen turned to landscape, the limits become 1280x720 and a
        // 720x1280 preference is swapped to 1280x720.
        if (DisplayUtils.isLandscape(getApplicationContext())) {
            limitWidth = screenHeight;
            limitHeight = screenWidth;
            int tmp = height;
            height = width;
            width = tmp;
            PrefUtils.put(getApplicationContext(),
                    "pref_start_screen_orientation",
                    Configuration.ORIENTATION_LANDSCAPE);
        }else {
            PrefUtils.put(getApplicationContext(),
                    "pref_start_screen_orientation",
                    Configuration.ORIENTATION_PORTRAIT);
            limitWidth = screenWidth;
            limitHeight = screenHeight;
        }

        // Each side is clamped on its own, so the aspect ratio can change here; adaptResolution
        // then recomputes one side from the screen's aspect.
        if (width > limitWidth) {
            width = limitWidth;
        }
        if (height > limitHeight) {
            height = limitHeight;
        }

        frameRate =  (int) PrefUtils.get(getApplicationContext(),
                "pref_video_frame_key", DEFAULT_FRAME_RATE);
        bitRate = (int) PrefUtils.get(getApplicationContext(),
                "pref_video_quality_key", DEFAULT_BIT_RATE);
        dpi = DisplayUtils.getDensityDpi(getApplicationContext());

        // On models whose name contains "LG", only 60 fps is replaced by 30; other rates pass
        // through unchanged.
        if (!TextUtils.isEmpty(DEVICE_MODEL)
                && DEVICE_MODEL.contains("LG")) {
            if ((frameRate == 60)) {
                frameRate = DEFAULT_FRAME_RATE;
            }
        }

        // Orientation is set before adaptResolution, which keeps the same side longer, and it is
        // later saved as video.type.
        if (width > height) {
            orientation = 0;
        }else {
            orientation = 1;
        }
        // Zeroing the timestamps keeps pause and resume times from a previous recording out of
        // this recording's duration.
        startTime = stopTime = 0;
        pauseTime = resumeTime = 0;

        Log.d(TAG, "mSavePath = " + saveDir);
        Log.d(TAG, "mFilePath = " + filePath);
        Log.d(TAG, "mWidth = " + width + "   mHeight = " + height);
        Log.d(TAG, "mFrameRate = " + frameRate + "   mEncodingRate = " + (bitRate / 1024 / 1024));

        adaptResolution();

        return checkParameter("video/avc",
                new ParameterConfig(new File(filePath), width,height,
                        frameRate, bitRate, dpi));
    }

    /**
     * Keeps the shorter side, derives the longer side from the screen's aspect ratio, then rounds
     * both sides up to a multiple of 16. Example: for a 1080x2340 screen and a 720x1280 portrait
     * request, height becomes 720 × 2340 / 1080 = 1560, which rounds up to 1568, while 720 stays
     * 720.
     */
    private void adaptResolution() {
        int realWidth = Math.max(screenWidth, screenHeight);
        int realHeight = Math.min(screenWidth, screenHeight);
        if (width >= height) {
            width = (int)(height * ((float)realWidth / (float)realHeight));
        }else {
            height = (int) (width * ((float)realWidth / (float)realHeight));
        }
        // round up to a multiple of 16
        width += 15;
        width &= ~15;
        height += 15;
        height &= ~15;
        Log.d(TAG, "adaptationResolution : mWidth = " + width + "   height = " + height);
    }

    /**
     * Called from the standard recorder's onStop and after a successful basic-mode merge. It shows
     * the popup and then scans filePath; every later outcome either opens the completed page or
     * sends message 5.
     */
    private void scanAndSaveVideo() {

        // These early returns come before the popup is shown, so no dismiss message is needed.
        if (failed) return;
        if (TextUtils.isEmpty(filePath)) return;

        // The progress popup shown here is dismissed by message 5, either via showCompletedPage or
        // when the insert fails or the scan finds no video.
        if (serviceHandler != null) {
            serviceHandler.sendEmptyMessage(4);
        }

        MediaScannerConnection.scanFile(getApplicationContext(),
                new String[]{filePath},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // queryVideo can yield null, which selects the else branch below.
                        Video video = VideoQuery.getInstance(ScreenRecordService.this
                                .getApplicationContext()).queryVideo(uri);
                        NativeAdManager nativeAdManager = NativeAdManager.getInstance(getApplicationContext());

                        if (video != null) {
                            video.type = String.valueOf(orientation);
                            video.name = fileName;
                            video.mediaType = "video";
                            video.status = 0;
                            video.flag = 0;

                            // The duration is in milliseconds. With no resume, pauseTime is zeroed
                            // and the sum reduces to stopTime − startTime. Example: start 0 s,
                            // pause 10 s, resume 15 s, stop 30 s gives (10 − 0) + (30 − 15) = 25
                            // s.
                            if (resumeTime == 0) pauseTime = 0;

                            long videoDuration = (pauseTime - startTime) + (stopTime - resumeTime);

                            // The computed value is used only when the media store row reports a
                            // duration of 0.
                            if (video.duration == 0) {
                                video.duration = (int) videoDuration;
                            }

                            // The result of the insert decides whether refresh events are posted
                            // and whether the completed page opens.
                            boolean insert = DaoUtil.insert(getApplicationContext(), video);

                            if (insert) {
                                if (recordMode == 1) {
                                    EventLogger.logEvent(getApplicationContext(), "recorder_done_basics");
                                }else {
                                    EventLogger.logEvent(getApplicationContext(), "recorder_done_standard");
                                }

                                EventBus.getDefault().post(new RefreshMainVideoPage());
                                EventBus.getDefault().post(new RefreshPlayVideoPage());
                            }else{
                                serviceHandler.sendEmptyMessage(5);
                            }

                            // For non-pro users, the completed page may wait for the ad. For pro
                            // users, the page opens only when the insert succeeded.
                            if (!ProStatus.isPro(getApplicationContext())) {

                                long currentTime = System.currentTimeMillis();

                                if (!insert) {
                                    nativeAdManager.dismiss();
                                }else {
                                    // The wait path is used only while the ad state is 1 and the
                                    // ad started loading less than 8000 ms ago. Otherwise the page
                                    // opens at once; message 1 then waits up to 3 s more.
                                    if (nativeAdManager.getState() == 1 &&
                                            (currentTime - nativeAdManager.getLoadTime()) < 1000 * 8) {
                                        retryCount = 0;
                                        Message msg = new Message();
                                        msg.what = 1;
                                        msg.obj = video;
                                        serviceHandler.sendMessage(msg);
                                    }else {
                                        showCompletedPage(video);
                                    }
                                }

                            }else {
                                if (insert) {
                                    showCompletedPage(video);
                                }
                            }

                            // Posted whenever the scan found a video, even if the insert failed.
                            EventBus.getDefault().post(new RecordingCompleted());

                        }else {
                            // The scan found no video, so no completed page is shown, the
                            // progress popup is dismissed and any pending ad is dismissed.
                            serviceHandler.sendEmptyMessage(5);
                            if (!ProStatus.isPro(getApplicationContext())) {
                                nativeAdManager.dismiss();
                            }
                        }
                    }
                });
    }

    /**
     * Fits the config to the first encoder for mimeType and returns the same instance. With no
     * encoder it is returned unchanged. An exception thrown before the final writes also leaves
     * the fields unchanged.
     */
    public ParameterConfig checkParameter(String mimeType, ParameterConfig parameter) {

        MediaCodecInfo mediaCodecInfo = findEncoderForType(mimeType);

        if (mediaCodecInfo == null) {
            Log.d(TAG, "config = " + parameter.toString());
            return parameter;
        }

        try {
            MediaCodecInfo.CodecCapabilities capabilities =
                    mediaCodecInfo.getCapabilitiesForType(mimeType);

            MediaCodecInfo.VideoCapabilities videoCapabilities
                    = capabilities.getVideoCapabilities();

            Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
            Range<Integer> frameRateRange = videoCapabilities.getSupportedFrameRates();
            Range<Integer> supportWidth = videoCapabilities.getSupportedWidths();
            Range<Integer> supportHeights = videoCapabilities.getSupportedHeights();

            // The frame rate is first capped by the encoder's overall maximum and capped again
            // below for the final size.
            int frameRate = Math.min(parameter.mFrameRate, frameRateRange.getUpper());
            int encodingRate = parameter.mEncodingRate;
            // Example: with an upper bitrate of 20,000,000, any request at or above it becomes
            // 20,000,000 × 2 / 3 = 13,333,333 with integer division.
            if (parameter.mEncodingRate >= bitrateRange.getUpper()) {
                encodingRate = bitrateRange.getUpper() * 2 / 3;
            }

            int width = parameter.mWidth;
            int height = parameter.mHeight;

            // Only an unsupported size is adjusted: round up to 16, keep the aspect ratio, then
            // fall back first to the widest supported width and then to the tallest supported
            // height.
            if (!videoCapabilities.isSizeSupported(width, height)) {

                width += 15;
                width &= ~15;
                height += 15;
                height &= ~15;

                float ratio = (float) width / height;

                // Example: for a rounded 2160x3840 request (ratio 0.5625) with a maximum width of
                // 1920, height becomes (int)(1920 / 0.5625) = 3413, rounded up to 3424.
                if (!videoCapabilities.getSupportedWidths().contains(width)) {
                    width = videoCapabilities.getSupportedWidths().getUpper();
                    width &= ~15;
                    height = (int) (width / ratio);
                    height += 15;
                    height &= ~15;
                }

                // The height range depends on the chosen width. If the height is still out of
                // range, the maximum height is used, and the width is recomputed from the ratio
                // and capped by the widest width allowed at that height.
                Range<Integer> supportedHeights = videoCapabilities.getSupportedHeightsFor(width);
                if (!supportedHeights.contains(height)) {
                    height = supportedHeights.getUpper();
                    height &= ~15;

                    int tmpWidth = (int)(height * ratio);
                    tmpWidth += 15;
                    tmpWidth &= ~15;
                    int maxWidth = videoCapabilities.getSupportedWidthsFor(height).getUpper();
                    maxWidth &= ~15;
                    width = Math.min(tmpWidth, maxWidth);
                }
            }

            // The two log lines that follow only report whether the encoder supports the result;
            // nothing is corrected if it does not.
            int frRate = Math.min(frameRate, videoCapabilities.getSupportedFrameRatesFor(width, height).getUpper().intValue());
            Log.d(TAG, "areSizeAndRateSupported = " + videoCapabilities.areSizeAndRateSupported(width, height, frRate));
            Log.d(TAG, "isSizeSupported = " + videoCapabilities.isSizeSupported(width, height));

            parameter.mFrameRate = frRate;
            parameter.mEncodingRate = encodingRate;
            parameter.mWidth = width;
            parameter.mHeight = height;

            StringBuffer buffer = new StringBuffer("real_record_w_" + parameter.mWidth
                    + "_h_" + parameter.mHeight + "_fr_" +
                    parameter.mFrameRate + "_er_" + parameter.mEncodingRate);
            // Stores the final width, height, frame rate and encoding rate as one string in
            // preferences.
            PrefUtils.put(getApplicationContext(), "pref_record_info", buffer.toString());

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "checkParameter exception = " + e.toString());
        }

        Log.d(TAG, "config = " + parameter.toString());

        return parameter;
    }

    /**
     * Returns the first encoder in MediaCodecList order whose supported types match mimeType,
     * ignoring case, or null if none matches.
     */
    private MediaCodecInfo findEncoderForType(String mimeType) {

        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Returns false and posts RecordingError when there is no projection, and returns false
     * without an event when already recording. The config is built before the mode is read, and
     * recording is set true right after the recorder is started, before its onStart callback may
     * arrive.
     */
    public boolean startRecording() {

        if (mediaProjection == null) {
            EventBus.getDefault().post(new RecordingError());
            AppUtils.reportRecordError(getApplicationContext());
            return false;
        }

        if (recording) return false;

        // For non-pro users, any shown ad is dismissed and a fresh one is loaded, so it can be
        // ready by the time the completed page opens.
        if (!ProStatus.isPro(getApplicationContext())) {
            NativeAdManager nativeAdManager = NativeAdManager.getInstance(getApplicationContext());
            nativeAdManager.dismiss();
            nativeAdManager.load(getApplicationContext());
        }

        ParameterConfig parameterConfig = buildParameterConfig();

        // The default of 0 selects the standard recorder when the preference was never set.
        recordMode = (int) PrefUtils.get(getApplicationContext(),
                "pref_record_mode", 0);

        switch (recordMode) {

            case 0:
                standardRecorder = StandardRecorder.getInstance(getApplicationContext());
                standardRecorder.init();
                standardRecorder.setConfig(parameterConfig);
                standardRecorder.setMediaProjection(mediaProjection);
                standardRecorder.setListener(new StandardRecorderListener() {
                    @Override
                    public void onStart() {
                        recording = true;
                        EventBus.getDefault().post(new RecordingStart());
                        EventLogger.logEvent(getApplicationContext(), "recorder_start_standard");
                        MobclickAgent.onResume(getApplicationContext());
                    }

                    @Override
                    public void onProgress(long recordingDuration) {
                    }

                    // paused mirrors the state the standard recorder reports, because its pause is
                    // a toggle.
                    @Override
                    public void onPauseChanged(boolean isPaused, long recordingDuration) {
                        paused = isPaused;
                        RecordingPause pause = new RecordingPause();
                        pause.setIsPause(isPaused);
                        EventBus.getDefault().post(pause);
                    }

                    // The standard recorder writes straight to the config's output file, so its
                    // path already equals filePath and the save can start at once.
                    @Override
                    public void onStop(String path, String durationFormat, long fileSize) {
                        EventBus.getDefault().post(new RecordingStop());
                        MobclickAgent.onPause(getApplicationContext());
                        EventLogger.logEvent(getApplicationContext(), "recorder_stop_standard");
                        scanAndSaveVideo();
                    }

                    @Override
                    public void onError(Throwable throwable, long recordingDuration) {
                        if (!ProStatus.isPro(getApplicationContext())) {
                            NativeAdManager nativeAdManager = NativeAdManager.getInstance(getApplicationContext());
                            nativeAdManager.dismiss();
                        }
                        failed = true;
                        paused = false;
                        EventBus.getDefault().post(new RecordingError());
                        AppUtils.reportRecordError(getApplicationContext());
                        EventLogger.logEvent(getApplicationContext(), "recorder_error_standard");
                    }

                    @Override
                    public void onFailed() {
                        if (!ProStatus.isPro(getApplicationContext())) {
                            NativeAdManager nativeAdManager = NativeAdManager.getInstance(getApplicationContext());
                            nativeAdManager.dismiss();
                        }
                        failed = true;
                        paused = false;
                        EventBus.getDefault().post(new RecordingError());
                        AppUtils.reportRecordError(getApplicationContext());
                        EventLogger.logEvent(getApplicationContext(), "recorder_error_standard");
                    }
                });
                standardRecorder.start();
                break;

            case 1:
                basicRecorder = BasicRecorder.getInstance(getApplicationContext());
                basicRecorder.setConfig(parameterConfig);
                basicRecorder.setMediaProjection(mediaProjection);
                basicRecorder.setListener(new BasicRecorder.BasicRecorderListener() {

                    @Override
                    public void onStart() {
                        recording = true;
                        EventBus.getDefault().post(new RecordingStart());
                        EventLogger.logEvent(getApplicationContext(), "recorder_start_basics");
                        MobclickAgent.onResume(getApplicationContext());
                    }

                    @Override
                    public void onStop(ArrayList<String> list, String outFile) {
                        paused = false;
                        stopTime = System.currentTimeMillis();
                        EventBus.getDefault().post(new RecordingStop());
                        EventLogger.logEvent(getApplicationContext(), "recorder_stop_basics");
                        MobclickAgent.onPause(getApplicationContext());
                        Message message = serviceHandler.obtainMessage();
                        Bundle data = new Bundle();
                        data.putStringArrayList("temp_file", list);
                        data.putString("out_file", outFile);
                        message.what = 2;
                        message.setData(data);
                        serviceHandler.sendMessage(message);
                    }

                    @Override
                    public void onPause() {
                        paused = true;
                        RecordingPause pause = new RecordingPause();
                        pause.setIsPause(true);
                        EventBus.getDefault().post(pause);
                    }

                    @Override
                    public void onResume() {
                        paused = false;
                        RecordingPause pause = new RecordingPause();
                        pause.setIsPause(false);
                        EventBus.getDefault().post(pause);
                    }

                    // Basic failures set failed just like the standard ones, so the segments are
                    // not saved.
                    @Override
                    public void onError() {
                        if (!ProStatus.isPro(getApplicationContext())) {
                            NativeAdManager nativeAdManager = NativeAdManager.getInstance(getApplicationContext());
                            nativeAdManager.dismiss();
                        }
                        failed = true;
                        paused = false;
                        EventBus.getDefault().post(new RecordingError());
                        AppUtils.reportRecordError(getApplicationContext());
                        EventLogger.logEvent(getApplicationContext(), "recorder_failed_basics");
                    }
                });
                basicRecorder.start();
                break;
        }

        recording = true;
        if (serviceHandler != null &&
                serviceHandler.hasMessages(3)) {
            serviceHandler.removeMessages(3);
        }
        // The first free-storage check runs 10 s after the start.
        serviceHandler.sendEmptyMessageDelayed(3, 10000L);
        startTime = System.currentTimeMillis();
        AppUtils.reportTopAppPackage(getApplicationContext());
        return true;
    }

    /**
     * Returns the paused state. It is unchanged when not recording or already paused.
     */
    public boolean pauseRecording() {

        if (!recording || paused) return paused;

        switch (recordMode) {
            case 1:
                if (basicRecorder != null) {
                    basicRecorder.pause();
                }
            break;
            // togglePause flips state, so it is reached only when not already paused.
            case 0:
                if (standardRecorder != null) {
                    standardRecorder.togglePause();
                }
            break;
        }

        // Only the latest pause time is kept; scanAndSaveVideo uses it together with resumeTime.
        paused = true;
        pauseTime = System.currentTimeMillis();
        return paused;
    }

    /**
     * There is no recording check: stopRecording and reset clear paused, so a resume after a stop
     * returns early.
     */
    public void resumeRecording() {

        if (!paused) return;

        switch (recordMode) {
            case 1:
                if (basicRecorder != null) {
                    basicRecorder.resume();
                }
            break;
            case 0:
                if (standardRecorder != null) {
                    standardRecorder.togglePause();
                }
            break;
        }
        paused = false;
        // resumeTime stays 0 if no resume happens, which scanAndSaveVideo treats as "never
        // paused".
        resumeTime = System.currentTimeMillis();
    }

    /**
     * Only asks the recorder to stop; the save starts later from the recorder's onStop callback.
     * Returns false when not recording.
     */
    public boolean stopRecording() {
        if (!recording) return false;

        AppUtils.reportTopAppPackage(getApplicationContext());

        switch (recordMode) {
            case 1:
                if (basicRecorder != null) {
                    basicRecorder.stop();
                }
            break;
            case 0:
                if (standardRecorder != null) {
                    standardRecorder.stop();
                }
            break;
        }

        // Cancels the free-storage poll so it cannot release the manager after the recording
        // ended.
        if (serviceHandler != null &&
                serviceHandler.hasMessages(3)) {
            serviceHandler.removeMessages(3);
        }
        recording = false;
        paused = false;
        stopTime = System.currentTimeMillis();

        return true;
    }

    /**
     * Releases both recorders but keeps their references. It clears failed and the timestamps so
     * the next recording starts clean; filePath and the projection are kept.
     */
    public void reset() {
        if (basicRecorder != null) {
            basicRecorder.release();
        }

        if (standardRecorder != null) {
            standardRecorder.release();
        }

        if (serviceHandler != null &&
                serviceHandler.hasMessages(3)) {
            serviceHandler.removeMessages(3);
        }
        failed = false;
        recording = false;
        paused = false;
        startTime = stopTime = 0;
        pauseTime = resumeTime = 0;
        fileName = "";
        orientation = 1;
        frameTimes.clear();
    }

    /**
     * Posts ScreenShotError when there is no projection. Otherwise it reloads the ad for non-pro
     * users, gets the ImageSaver once, and gives it the current projection before each capture.
     */
    public void takeScreenshot() {

        if (mediaProjection == null) {
            EventBus.getDefault().post(new ScreenShotError());
            return;
        }

        if (!ProStatus.isPro(getApplicationContext())) {
            NativeAdManager nativeAdManager = NativeAdManager.getInstance(getApplicationContext());
            nativeAdManager.dismiss();
            nativeAdManager.load(getApplicationContext());
        }

        if (screenshotRecorder == null) {
            screenshotRecorder = ImageSaver.getInstance(getApplicationContext());
        }

        screenshotRecorder.setMediaProjection(mediaProjection);
        screenshotRecorder.capture();
    }

    /**
     * Nulling the reference makes the next takeScreenshot fetch a new ImageSaver instance.
     */
    public void stopScreenshot() {
        if (screenshotRecorder != null) {
            screenshotRecorder.release();
            screenshotRecorder = null;
        }
    }

    /**
     * Each bind returns a new binder, and every binder refers to this same service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FloatWindowManager.getInstance(getApplicationContext()).onConfigurationChanged(newConfig);

        int rotation = DisplayUtils.getRotation(getApplicationContext());
        if (standardRecorder != null && recording) {
            try {
                standardRecorder.updateRotation(rotation, DisplayUtils.getDensityDpi(getApplicationContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        RecordNotifier.getInstance(this.getApplicationContext()).showRecordingNotification();

        HandlerThread thread = new HandlerThread("service_thread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
        if (serviceHandler != null) {
            serviceHandler.sendEmptyMessage(0);
        }

        recording = false;

        // keep screen size in portrait terms
        if (DisplayUtils.isLandscape(getApplicationContext())) {
            screenHeight = DisplayUtils.getScreenWidth(getApplicationContext());
            screenWidth = DisplayUtils.getScreenHeight(getApplicationContext());
        }else{
            screenWidth = DisplayUtils.getScreenWidth(getApplicationContext());
            screenHeight = DisplayUtils.getScreenHeight(getApplicationContext());
        }

        taskExecutor = new AsyncTaskManager(1, 5, 10);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (serviceHandler != null) {
            serviceHandler.removeCallbacksAndMessages(null);
        }

        if (serviceLooper != null) {
            serviceLooper.quit();
        }

        if (taskExecutor != null) {
            taskExecutor.cancelAll(true);
        }

        if (serviceHandler != null &&
                serviceHandler.hasMessages(3)) {
            serviceHandler.removeMessages(3);
        }

        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1000, RecordNotifier.getInstance(this.getApplicationContext())
                .getRecordingNotification());
        AppUtils.scheduleWakeUpAlarm(getApplicationContext());
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory()  level = " + level);

        if (level == TRIM_MEMORY_COMPLETE) {
            ScreenRecordManager.getInstance(getApplicationContext()).release();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
