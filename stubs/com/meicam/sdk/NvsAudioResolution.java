// Stand-in for the Meishe video engine type com.meicam.sdk.NvsAudioResolution.
package com.meicam.sdk;

public class NvsAudioResolution {
    public int sampleRate;
    public int channelCount;
}
