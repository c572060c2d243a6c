package screen.recorder.modules.event;

/**
 * 权限弹窗结束操作
 */

public class FinishPermissionPromptWindow {
}
