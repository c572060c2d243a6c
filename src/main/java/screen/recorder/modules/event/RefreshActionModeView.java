package screen.recorder.modules.event;

/**
 * Shows or hides the picture selection action bar (a View visibility value).
 */
public class RefreshActionModeView {
    private int visibility;

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }
}
