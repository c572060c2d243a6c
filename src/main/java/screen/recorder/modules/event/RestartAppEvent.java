package screen.recorder.modules.event;

/**
 * 重新启动APP
 */

public class RestartAppEvent {
}
