package screen.recorder.modules.event;

/**
 * 录制服务链接
 */
public class RecordingServiceConnected {
}
