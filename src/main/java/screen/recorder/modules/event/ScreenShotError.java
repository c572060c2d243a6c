package screen.recorder.modules.event;

/**
 * 截图出错
 */
public class ScreenShotError {
}
