package screen.recorder.modules.screen.basic;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

import screen.recorder.common.util.PrefUtils;
import screen.recorder.dao.StorageUtils;
import screen.recorder.modules.service.ScreenRecordService;

/**
 * 基础录屏：MediaRecorder 录制。暂停结束当前分段，恢复开始新分段；停止时交出全部分段与输出路径，
 * 由服务用 VideoMerger 合并。
 */
public class BasicRecorder {

    public interface BasicRecorderListener {
        void onStart();

        void onStop(ArrayList<String> segments, String outFile);

        void onPause();

        void onResume();

        void onError();
    }

    private static volatile BasicRecorder instance;
    private final Context context;
    private ScreenRecordService.ParameterConfig config;
    private MediaProjection mediaProjection;
    private BasicRecorderListener listener;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private String tempDir;
    private final ArrayList<String> segments = new ArrayList<>();
    private boolean recording, paused;

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            stop();
        }
    };

    private BasicRecorder(Context context) {
        this.context = context;
    }

    public static BasicRecorder getInstance(Context context) {
        if (instance == null) {
            synchronized (BasicRecorder.class) {
                if (instance == null) {
                    instance = new BasicRecorder(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void setConfig(ScreenRecordService.ParameterConfig config) {
        this.config = config;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public void setListener(BasicRecorderListener listener) {
        this.listener = listener;
    }

    public void start() {
        segments.clear();
        // emptied once per recording: getTempDirectory clears .temp on every call
        tempDir = StorageUtils.getTempDirectory(context);
        paused = false;
        try {
            mediaProjection.registerCallback(projectionCallback, null);
            startSegment();
        } catch (Exception e) {
            e.printStackTrace();
            releaseSegment();
            if (listener != null) listener.onError();
            return;
        }
        recording = true;
        if (listener != null) listener.onStart();
    }

    private void startSegment() throws Exception {
        String path = tempDir + "segment_" + segments.size() + ".mp4";
        boolean audio = (boolean) PrefUtils.get(context, "pref_enable_audio_key", true)
                && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        mediaRecorder = new MediaRecorder();
        if (audio) mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(path);
        mediaRecorder.setVideoSize(config.mWidth, config.mHeight);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (audio) mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoEncodingBitRate(config.mEncodingRate);
        mediaRecorder.setVideoFrameRate(config.mFrameRate);
        mediaRecorder.prepare();
        if (virtualDisplay == null) {
            virtualDisplay = mediaProjection.createVirtualDisplay("BasicRecorder", config.mWidth, config.mHeight,
                    config.mDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mediaRecorder.getSurface(), null, null);
        } else {
            virtualDisplay.setSurface(mediaRecorder.getSurface());
        }
        mediaRecorder.start();
        segments.add(path);
    }

    /**
     * Ends the current segment. A segment the recorder could not finish (too short) is dropped.
     */
    private void endSegment() {
        if (virtualDisplay != null) virtualDisplay.setSurface(null);
        try {
            mediaRecorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
            new File(segments.remove(segments.size() - 1)).delete();
        }
        mediaRecorder.release();
        mediaRecorder = null;
    }

    public void pause() {
        if (!recording || paused) return;
        paused = true;
        endSegment();
        if (listener != null) listener.onPause();
    }

    public void resume() {
        if (!recording || !paused) return;
        try {
            startSegment();
        } catch (Exception e) {
            e.printStackTrace();
            recording = false;
            releaseSegment();
            if (listener != null) listener.onError();
            return;
        }
        paused = false;
        if (listener != null) listener.onResume();
    }

    public void stop() {
        if (!recording) return;
        recording = false;
        if (!paused) endSegment();
        paused = false;
        releaseSegment();
        if (listener != null) listener.onStop(new ArrayList<>(segments), config.mOutFile.getAbsolutePath());
    }

    private void releaseSegment() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) mediaProjection.unregisterCallback(projectionCallback);
    }

    public void release() {
        recording = false;
        paused = false;
        releaseSegment();
    }
}
