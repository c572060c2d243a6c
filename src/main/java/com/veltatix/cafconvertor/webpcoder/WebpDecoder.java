package com.veltatix.cafconvertor.webpcoder;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the decoded frames of an animated WebP image.
 */
public class WebpDecoder {

    /** Told about decoded frames. */
    public interface FrameListener {
    }

    private final List<Bitmap> frames = new ArrayList<>();

    public int getFrameCount() {
        return frames.size();
    }
}
