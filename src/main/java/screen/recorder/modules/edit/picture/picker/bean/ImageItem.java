package screen.recorder.modules.edit.picture.picker.bean;

/**
 * One picture the picker can select: its file path, display name and time added.
 */
public class ImageItem {
    public String path;
    public String name;
    public long time;

    public ImageItem(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }
}
