package screen.recorder.modules.event;

/**
 * 刷新录音UI
 */

public class RefreshRecordAudioUI {
}
