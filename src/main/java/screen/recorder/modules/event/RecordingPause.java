/*
 * Event whose flag tells listeners whether recording is paused; false, meaning running, by
 * default.
 */
package screen.recorder.modules.event;

/**
 * 录屏事件（录屏暂停，恢复）
 */
public class RecordingPause {
    private boolean isPause = false;

    public boolean getIsPause() {
        return isPause;
    }

    public void setIsPause(boolean isPause) {
        this.isPause = isPause;
    }
}
