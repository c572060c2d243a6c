package screen.recorder.modules.event;

/**
 * 关闭录制结果页
 */

public class FinishRecordResultPageEvent {
}
