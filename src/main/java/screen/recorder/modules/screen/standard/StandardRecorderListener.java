/*
 * Callbacks a standard recorder reports through: start, progress with elapsed duration, pause
 * changes, stop with the file's details, error and failure.
 */
package screen.recorder.modules.screen.standard;

/**
 * 标准录屏（MediaCodec）回调
 */
public interface StandardRecorderListener {
    void onStart();

    void onProgress(long recordingDuration);

    void onPauseChanged(boolean isPaused, long recordingDuration);

    void onStop(String path, String durationFormat, long fileSize);

    void onError(Throwable throwable, long recordingDuration);

    void onFailed();
}
