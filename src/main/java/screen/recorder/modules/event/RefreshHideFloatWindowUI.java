package screen.recorder.modules.event;

/**
 * 隐藏全局悬浮窗
 */

public class RefreshHideFloatWindowUI {
}
