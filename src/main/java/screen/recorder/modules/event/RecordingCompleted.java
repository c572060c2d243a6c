package screen.recorder.modules.event;

/**
 * 录屏完成
 */
public class RecordingCompleted {
}
