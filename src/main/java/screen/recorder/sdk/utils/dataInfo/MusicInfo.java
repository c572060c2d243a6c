/*
 * Serializable value holder for one music track, so it can be passed whole. Every member is a
 * plain getter or setter with no checks, so this class does not keep trimIn, trimOut and duration
 * in order or in range.
 */
package screen.recorder.sdk.utils.dataInfo;

import java.io.Serializable;

/** A music track; duration and trim points in microseconds; play is set while MusicPlayer plays it. */
public class MusicInfo implements Serializable {
    private String filePath;
    private String title;
    private String artist;
    private long duration;
    private long trimIn;
    private long trimOut;
    /**
     * Transient, so a serialized and restored track always comes back with play set to false,
     * whatever it was before.
     */
    private transient boolean play;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getTrimIn() {
        return trimIn;
    }

    public void setTrimIn(long trimIn) {
        this.trimIn = trimIn;
    }

    public long getTrimOut() {
        return trimOut;
    }

    public void setTrimOut(long trimOut) {
        this.trimOut = trimOut;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;
    }
}
