/*
 * Image view that reports the frame count of its WebpDecoder and holds a BitmapCache, which is
 * typed as a decoder frame listener. The frame callback is only stored here.
 */
package com.veltatix.cafconvertor.webpcoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import java.util.HashSet;

public class WebpImageView extends AppCompatImageView {

    private BitmapCache bitmapCache = new BitmapCache();
    private WebpDecoder decoder;
    private OnWebpFrameCallback frameCallback;

    public WebpImageView(Context context) {
        super(context);
    }

    public WebpImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCount() {
        if (decoder != null) {
            return decoder.getFrameCount();
        }
        // -1 means no decoder is set, which keeps it apart from a real count of zero.
        return -1;
    }

    public void setOnWebpFrameCallback(OnWebpFrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    public interface OnWebpFrameCallback {
    }

    public static class BitmapCache implements WebpDecoder.FrameListener {
        /**
         * Kept in a set, so adding the same bitmap twice leaves one entry.
         */
        HashSet<Bitmap> bitmaps = new HashSet<>();
    }
}
