/*
 * Wraps a LocationInfo with a millisecond time into one JSON object.
 */
package com.zalreria.cordova.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location fix with the time it was sent: {"time": ms, "location": {...}}.
 */
public class TimedMessage {
    private long time;
    private LocationInfo location;

    public TimedMessage setTime(long time) {
        this.time = time;
        return this;
    }

    public TimedMessage setLocation(LocationInfo location) {
        this.location = location;
        return this;
    }

    /**
     * A null location leaves out the "location" key; if the location's toJson throws, the error is
     * printed and an object holding only "time" is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("time", time);
            json.put("location", location == null ? null : location.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
