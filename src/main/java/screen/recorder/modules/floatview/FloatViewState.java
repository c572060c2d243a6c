/*
 * Holds one process-wide mutable flag with no synchronization; FloatBallView.setActive writes it.
 */
package screen.recorder.modules.floatview;

/**
 * 悬浮球是否可用（可点击）
 */
public class FloatViewState {
    public static boolean active;
}
