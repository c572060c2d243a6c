package screen.recorder.modules.event;

/**
 * 录屏停止
 */

public class RecordingStop {
}
