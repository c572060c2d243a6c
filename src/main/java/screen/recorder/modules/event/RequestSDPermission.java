package screen.recorder.modules.event;

/**
 * 申请SD权限发射事件
 */

public class RequestSDPermission {
}
