// Stand-in for the Meishe video engine audio track (com.meicam.sdk.NvsAudioTrack): clips held in order.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

public class NvsAudioTrack {
    private final List<NvsAudioClip> clips = new ArrayList<>();

    public NvsAudioClip appendClip(String filePath, long trimIn, long trimOut) {
        if (filePath == null || trimOut <= trimIn) {
            return null;
        }
        NvsAudioClip clip = new NvsAudioClip(filePath, trimIn, trimOut);
        clips.add(clip);
        return clip;
    }

    public boolean removeAllClips() {
        clips.clear();
        return true;
    }
}
