// Stand-in for the Meishe video engine timeline effect (com.meicam.sdk.NvsTimelineVideoFx): name, range and parameters
// held as data.
package com.meicam.sdk;

import java.util.HashMap;
import java.util.Map;

public class NvsTimelineVideoFx {
    private final String name;
    private final long inPoint;
    private final long duration;
    private final Map<String, Object> params = new HashMap<>();

    NvsTimelineVideoFx(String name, long inPoint, long duration) {
        this.name = name;
        this.inPoint = inPoint;
        this.duration = duration;
    }

    public void setStringVal(String key, String value) {
        params.put(key, value);
    }

    public void setBooleanVal(String key, boolean value) {
        params.put(key, value);
    }

    public void setFloatVal(String key, double value) {
        params.put(key, value);
    }
}
