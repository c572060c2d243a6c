package screen.recorder.modules.event;

/**
 * 刷新主页视频列表
 */

public class RefreshMainVideoPage {
}
