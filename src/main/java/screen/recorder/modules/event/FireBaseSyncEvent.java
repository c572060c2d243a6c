package screen.recorder.modules.event;

/**
 * 用于下载firebase配置完毕后同步数据
 */

public class FireBaseSyncEvent {
}
