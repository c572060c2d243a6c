package screen.recorder.modules.event;

/**
 * 刷新主页图片列表
 */

public class RefreshMainPicturePage {
}
