package screen.recorder.modules.event;

/**
 * 摇一摇停止录屏
 */
public class ShakingStop {
}
