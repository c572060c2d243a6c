package screen.recorder.modules.event;

/**
 * 刷新悬浮相机预览
 */
public class RefreshCameraPreviewUI {
}
