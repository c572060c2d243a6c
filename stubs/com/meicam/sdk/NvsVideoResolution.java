// Stand-in for the Meishe video engine type com.meicam.sdk.NvsVideoResolution.
package com.meicam.sdk;

public class NvsVideoResolution {
    public int imageWidth;
    public int imageHeight;
    public NvsRational imagePAR;
}
