package com.dalnotro;

/** One subtitle line: start time in milliseconds (as text), its text and its entrance direction ("-1", "0", "1"). */
public class Subtitle {
    private String time;
    private String text;
    private String direction;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
