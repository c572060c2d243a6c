/*
 * Lazily created singleton that carries the timeline resolution, clip list and make ratio from a
 * picker screen into the editor. setClipInfoData stores the caller's list reference itself, so
 * later changes the caller makes to that list show up here.
 */
package screen.recorder.sdk.utils.dataInfo;

import com.meicam.sdk.NvsVideoResolution;

import java.util.ArrayList;

/** Editor state shared between the screens that open the video editor and the editor itself. */
public class TimelineData {
    private static TimelineData instance;

    private NvsVideoResolution videoResolution;
    /**
     * Starts as an empty list and clear keeps it non-null. Only setClipInfoData(null) can make it
     * null.
     */
    private ArrayList<ClipInfo> clipInfoData = new ArrayList<>();
    private int makeRatio;

    public static synchronized TimelineData instance() {
        if (instance == null) {
            instance = new TimelineData();
        }
        return instance;
    }

    public NvsVideoResolution getVideoResolution() {
        return videoResolution;
    }

    public void setVideoResolution(NvsVideoResolution videoResolution) {
        this.videoResolution = videoResolution;
    }

    public ArrayList<ClipInfo> getClipInfoData() {
        return clipInfoData;
    }

    public void setClipInfoData(ArrayList<ClipInfo> clipInfoData) {
        this.clipInfoData = clipInfoData;
    }

    public int getMakeRatio() {
        return makeRatio;
    }

    public void setMakeRatio(int makeRatio) {
        this.makeRatio = makeRatio;
    }

    /**
     * Replaces the list with a new one instead of emptying the old one, so a list already returned
     * by getClipInfoData keeps its items.
     */
    public void clear() {
        videoResolution = null;
        clipInfoData = new ArrayList<>();
        makeRatio = 0;
    }
}
