/*
 * Plain data holder for one caption animation: five key lists, one per animated channel, plus a
 * type string, an anchor point and the initial-state flag. It does no work of its own; callers
 * fill it through the setters and read it back through the getters.
 */
package com.dalnotro;

import java.util.ArrayList;

/** One caption animation: key lists per channel (Keyframe items), its type, anchor and whether it is a static pose. */
public class Animation {
    /**
     * The key lists are raw ArrayLists, so nothing at compile time keeps their items Keyframe, and
     * a reader must cast each item.
     */
    private ArrayList xKeys;
    private ArrayList yKeys;
    private ArrayList rotationKeys;
    private ArrayList opacityKeys;
    private ArrayList scaleKeys;
    private String type;
    private float anchorX;
    private float anchorY;
    private boolean initialState;

    /**
     * Returns the stored list itself, not a copy, so edits made through it change this animation;
     * the same holds for every list getter here.
     */
    public ArrayList getXKeys() {
        return xKeys;
    }

    public void setXKeys(ArrayList xKeys) {
        this.xKeys = xKeys;
    }

    public ArrayList getYKeys() {
        return yKeys;
    }

    public void setYKeys(ArrayList yKeys) {
        this.yKeys = yKeys;
    }

    public ArrayList getRotationKeys() {
        return rotationKeys;
    }

    public void setRotationKeys(ArrayList rotationKeys) {
        this.rotationKeys = rotationKeys;
    }

    public ArrayList getOpacityKeys() {
        return opacityKeys;
    }

    public void setOpacityKeys(ArrayList opacityKeys) {
        this.opacityKeys = opacityKeys;
    }

    public ArrayList getScaleKeys() {
        return scaleKeys;
    }

    public void setScaleKeys(ArrayList scaleKeys) {
        this.scaleKeys = scaleKeys;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public float getAnchorX() {
        return anchorX;
    }

    public void setAnchorX(float anchorX) {
        this.anchorX = anchorX;
    }

    public float getAnchorY() {
        return anchorY;
    }

    public void setAnchorY(float anchorY) {
        this.anchorY = anchorY;
    }

    public boolean isInitialState() {
        return initialState;
    }

    public void setInitialState(boolean initialState) {
        this.initialState = initialState;
    }
}
