package screen.recorder.modules.event;

/**
 * 刷新视频播放页
 */

public class RefreshPlayVideoPage {
}
