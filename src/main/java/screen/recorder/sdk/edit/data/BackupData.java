/*
 * Holds one process-wide set of editor choices apart from the clips: a music track, a caption
 * string and a watermark flag. Callers reach it only through instance(), read and write the fields
 * with plain getters and setters that take no lock, and reset everything with clear().
 */
package screen.recorder.sdk.edit.data;

import screen.recorder.sdk.utils.dataInfo.MusicInfo;

/** What the video editor chose besides the clips (music, captions, watermark), kept while the app's main screen lives. */
public class BackupData {
    private static BackupData instance;

    private MusicInfo music;
    private String captionText;
    private boolean watermarkOn;

    /**
     * Creates the single instance lazily on the first call; it is synchronized so two threads
     * cannot each create one.
     */
    public static synchronized BackupData instance() {
        if (instance == null) {
            instance = new BackupData();
        }
        return instance;
    }

    public MusicInfo getMusic() {
        return music;
    }

    public void setMusic(MusicInfo music) {
        this.music = music;
    }

    public String getCaptionText() {
        return captionText;
    }

    public void setCaptionText(String captionText) {
        this.captionText = captionText;
    }

    public boolean isWatermarkOn() {
        return watermarkOn;
    }

    public void setWatermarkOn(boolean watermarkOn) {
        this.watermarkOn = watermarkOn;
    }

    /**
     * Returns the fields to the state of a new instance: no music, no caption, watermark off.
     */
    public void clear() {
        music = null;
        captionText = null;
        watermarkOn = false;
    }
}
