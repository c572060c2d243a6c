package screen.recorder.modules.event;

/**
 * 刷新权限页面
 */

public class RefreshPermissionUI {
}
