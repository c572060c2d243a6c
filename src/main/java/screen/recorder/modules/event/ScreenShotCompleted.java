package screen.recorder.modules.event;

/**
 * 截屏完成
 */
public class ScreenShotCompleted {
}
