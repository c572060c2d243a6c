package screen.recorder.Thirdparty.pageIndicatorView.animation.type;

/**
 * How the selected dot moves to its new place; NONE switches at once.
 */
public enum AnimationType {
    NONE
}
