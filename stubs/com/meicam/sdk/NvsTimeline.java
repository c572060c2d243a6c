// Stand-in for the Meishe video engine timeline (com.meicam.sdk.NvsTimeline): tracks, captions, effects and the
// watermark held as data.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

public class NvsTimeline {
    private final NvsVideoResolution videoRes;
    private final List<NvsVideoTrack> videoTracks = new ArrayList<>();
    private final List<NvsAudioTrack> audioTracks = new ArrayList<>();
    private final List<NvsTimelineVideoFx> videoFxs = new ArrayList<>();
    private final List<NvsTimelineCaption> captions = new ArrayList<>();
    private String watermarkPath;

    NvsTimeline(NvsVideoResolution videoRes) {
        this.videoRes = videoRes;
    }

    public NvsVideoResolution getVideoRes() {
        return videoRes;
    }

    /** Length in microseconds: the longest video track. */
    public long getDuration() {
        long duration = 0;
        for (NvsVideoTrack track : videoTracks) {
            duration = Math.max(duration, track.getDuration());
        }
        return duration;
    }

    public NvsVideoTrack appendVideoTrack() {
        NvsVideoTrack track = new NvsVideoTrack();
        videoTracks.add(track);
        return track;
    }

    public NvsVideoTrack getVideoTrackByIndex(int index) {
        return index >= 0 && index < videoTracks.size() ? videoTracks.get(index) : null;
    }

    public NvsAudioTrack appendAudioTrack() {
        NvsAudioTrack track = new NvsAudioTrack();
        audioTracks.add(track);
        return track;
    }

    public NvsTimelineVideoFx addBuiltinTimelineVideoFx(long inPoint, long duration, String fxName) {
        if (fxName == null || inPoint < 0 || duration < 0) {
            return null;
        }
        NvsTimelineVideoFx fx = new NvsTimelineVideoFx(fxName, inPoint, duration);
        videoFxs.add(fx);
        return fx;
    }

    public void removeTimelineVideoFx(NvsTimelineVideoFx fx) {
        videoFxs.remove(fx);
    }

    public NvsTimelineCaption addCaption(String text, long inPoint, long duration, String captionStylePackageId) {
        // The in point, duration and style package are ignored; only the text is kept.
        NvsTimelineCaption caption = new NvsTimelineCaption(text);
        captions.add(caption);
        return caption;
    }

    public boolean addWatermark(String path, int width, int height, float opacity, int position, int marginX, int marginY) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        // Only the path is kept; size, opacity, position and margins are ignored.
        watermarkPath = path;
        return true;
    }

    public void deleteWatermark() {
        watermarkPath = null;
    }
}
