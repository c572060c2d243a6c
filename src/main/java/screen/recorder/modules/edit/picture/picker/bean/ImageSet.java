package screen.recorder.modules.edit.picture.picker.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder of pictures: its name, its cover (the newest picture) and its pictures.
 */
public class ImageSet {
    public String name;
    public ImageItem cover;
    public List<ImageItem> imageItems = new ArrayList<>();
}
