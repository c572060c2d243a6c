// Stand-in for the Meishe video engine caption (com.meicam.sdk.NvsTimelineCaption): text measured with a Paint at its
// font size and font family.
package com.meicam.sdk;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class NvsTimelineCaption {
    private final String text;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    NvsTimelineCaption(String text) {
        this.text = text == null ? "" : text;
        paint.setTextSize(72);
    }

    public void setFontSize(float size) {
        paint.setTextSize(size);
    }

    public void setFontFamily(String family) {
        paint.setTypeface(family == null || family.isEmpty() ? Typeface.DEFAULT : Typeface.create(family, Typeface.NORMAL));
    }

    /** Corners in the order top-left, bottom-left, bottom-right, top-right, centred on the origin. */
    public List<PointF> getBoundingRectangleVertices() {
        float w = paint.measureText(text) / 2;
        Paint.FontMetrics fm = paint.getFontMetrics();
        float h = (fm.descent - fm.ascent) / 2;
        List<PointF> vertices = new ArrayList<>();
        vertices.add(new PointF(-w, h));
        vertices.add(new PointF(-w, -h));
        vertices.add(new PointF(w, -h));
        vertices.add(new PointF(w, h));
        return vertices;
    }
}
