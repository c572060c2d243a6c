package com.dalnotro;

/** One animation key: a time in milliseconds from the caption's start and a value. */
public class Keyframe {
    private int time;
    private float value;

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
