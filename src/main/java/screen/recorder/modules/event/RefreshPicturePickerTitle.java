package screen.recorder.modules.event;

/**
 * The picture picker's folder changed: its title becomes the folder name.
 */
public class RefreshPicturePickerTitle {

    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
