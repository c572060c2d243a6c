package screen.recorder.modules.event;

/**
 * 悬浮窗权限request发射事件
 */

public class RequestOverlayPermission {
}
