package screen.recorder.modules.event;

/**
 * 录屏出错
 */
public class RecordingError {
}
