package screen.recorder.modules.event;

/**
 * 刷新录屏开始倒计时页
 */

public class RefreshCountDownNumUI {
}
