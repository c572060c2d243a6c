// Stand-in for the Meishe video engine clip (com.meicam.sdk.NvsVideoClip): a file and its length in microseconds.
package com.meicam.sdk;

public class NvsVideoClip {
    private final String filePath;
    final long duration;

    NvsVideoClip(String filePath, long duration) {
        this.filePath = filePath;
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }
}
