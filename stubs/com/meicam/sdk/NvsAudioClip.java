// Stand-in for the Meishe video engine audio clip (com.meicam.sdk.NvsAudioClip): a file and its trim range in microseconds.
package com.meicam.sdk;

public class NvsAudioClip {
    private final String filePath;
    private final long trimIn;
    private final long trimOut;

    NvsAudioClip(String filePath, long trimIn, long trimOut) {
        this.filePath = filePath;
        this.trimIn = trimIn;
        this.trimOut = trimOut;
    }
}
