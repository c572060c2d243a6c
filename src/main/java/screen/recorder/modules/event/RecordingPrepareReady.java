/*
 * Immutable event that carries a single int type, fixed at construction and read back through its
 * getter.
 */
package screen.recorder.modules.event;

/**
 * 录制准备就绪事件（0 录屏，1 截屏）
 */
public class RecordingPrepareReady {
    private int type;

    public RecordingPrepareReady(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
