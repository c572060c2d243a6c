// Stand-in for the Meishe video engine context (com.meicam.sdk.NvsStreamingContext): creates timelines and "compiles"
// one by copying its first clip's file to the output path on a worker thread, reporting progress and completion on
// the main thread.
package com.meicam.sdk;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class NvsStreamingContext {
    public static final int COMPILE_VIDEO_RESOLUTION_GRADE_CUSTOM = 256;
    public static final int COMPILE_BITRATE_GRADE_HIGH = 2;
    public static final String COMPILE_BITRATE = "bitrate";

    public static class SdkVersion {
        public int majorVersion;
        public int minorVersion;
        public int revisionNumber;
    }

    public interface CompileCallback {
        void onCompileProgress(NvsTimeline timeline, int progress);

        void onCompileFinished(NvsTimeline timeline);

        void onCompileFailed(NvsTimeline timeline);
    }

    private static NvsStreamingContext instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CompileCallback compileCallback;
    /**
     * Stored only: compileTimeline ignores this height and the configurations below, which the
     * real engine's encoder uses.
     */
    private int customCompileVideoHeight;
    private Hashtable<String, Object> compileConfigurations;

    public static synchronized NvsStreamingContext getInstance() {
        if (instance == null) {
            instance = new NvsStreamingContext();
        }
        return instance;
    }

    public static synchronized void close() {
        instance = null;
    }

    public SdkVersion getSdkVersion() {
        SdkVersion version = new SdkVersion();
        // A fixed version 1.0.0, not the engine's own version.
        version.majorVersion = 1;
        return version;
    }

    public NvsTimeline createTimeline(NvsVideoResolution videoRes, NvsRational fps, NvsAudioResolution audioRes) {
        if (videoRes == null || videoRes.imageWidth <= 0 || videoRes.imageHeight <= 0) {
            return null;
        }
        return new NvsTimeline(videoRes);
    }

    public boolean removeTimeline(NvsTimeline timeline) {
        // Releases nothing; only reports whether a timeline was passed.
        return timeline != null;
    }

    public boolean connectTimelineWithLiveWindow(NvsTimeline timeline, NvsLiveWindow liveWindow) {
        // Nothing is drawn in the live window; only the two arguments are checked for null.
        return timeline != null && liveWindow != null;
    }

    public void setCompileCallback(CompileCallback callback) {
        compileCallback = callback;
    }

    public void setCustomCompileVideoHeight(int height) {
        customCompileVideoHeight = height;
    }

    public void setCompileConfigurations(Hashtable<String, Object> configurations) {
        compileConfigurations = configurations;
    }

    /**
     * Ignores the time range, both grades and the flags; effects, captions, audio tracks and the
     * watermark never reach the output.
     */
    public boolean compileTimeline(final NvsTimeline timeline, long startTime, long endTime, final String outputPath,
                                   int videoResolutionGrade, int videoBitrateGrade, int flags) {
        final NvsVideoTrack track = timeline == null ? null : timeline.getVideoTrackByIndex(0);
        if (track == null || track.getClipCount() == 0 || outputPath == null || startTime > endTime) {
            return false;
        }
        final File source = new File(track.getClipByIndex(0).getFilePath());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = copy(source, new File(outputPath), timeline);
                post(timeline, ok ? -1 : -2);
            }
        }, "compile").start();
        return true;
    }

    private boolean copy(File source, File target, NvsTimeline timeline) {
        long total = Math.max(1, source.length());
        long done = 0;
        int lastProgress = -1;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                int progress = (int) (done * 100 / total);
                if (progress != lastProgress) {
                    lastProgress = progress;
                    post(timeline, progress);
                }
            }
            return true;
        } catch (IOException e) {
            target.delete();
            return false;
        }
    }

    // progress 0..100, -1 finished, -2 failed
    private void post(final NvsTimeline timeline, final int progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CompileCallback callback = compileCallback;
                if (callback == null) {
                    return;
                }
                if (progress == -1) {
                    callback.onCompileFinished(timeline);
                } else if (progress == -2) {
                    callback.onCompileFailed(timeline);
                } else {
                    callback.onCompileProgress(timeline, progress);
                }
            }
        });
    }
}
