package screen.recorder.sdk.utils.dataInfo;

/** One clip of the editor's timeline. */
public class ClipInfo {
    private String filePath;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
