package screen.recorder.modules.event;

/**
 * 录制开始事件
 */

public class RecordingStart {
}
