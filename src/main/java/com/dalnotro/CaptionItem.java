/*
 * Data holder for one caption placed on the timeline, filled through its setters; duration and
 * font family have setters but no getters in this class.
 */
package com.dalnotro;

import java.util.ArrayList;

/** One caption on the timeline: text, size, measured width, start (ms), length (ms, as text), font and animations. */
public class CaptionItem {
    private String direction;
    private float fontSize;
    private float width;
    /**
     * Start time is kept as whole milliseconds, while the duration beside it is kept as text.
     */
    private int startTime;
    private String duration;
    private String fontFamily;
    private String text;
    /**
     * Raw list, so the animation item type is not checked, and the getter hands back this same
     * list.
     */
    private ArrayList animations;

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ArrayList getAnimations() {
        return animations;
    }

    public void setAnimations(ArrayList animations) {
        this.animations = animations;
    }
}
