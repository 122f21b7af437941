/*
 * Turns a BDLocation fix into a two-element JSONArray. The first element is a TimedMessage stamped
 * with the current time, carrying coordinates, radius, direction, speed, altitude and city. The
 * second is an object holding the location type code under "type".
 */
package com.zalreria.cordova.plugin;

import com.baidu.location.BDLocation;
import com.zalreria.cordova.model.LocationInfo;
import com.zalreria.cordova.model.TimedMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageBuilder {
    /**
     * Read on every build call, so each call produces a fresh message with the current time.
     */
    BDLocation location;

    MessageBuilder(BDLocation location) {
        this.location = location;
    }

    public JSONArray build() {

        TimedMessage tm = new TimedMessage().setTime(System.currentTimeMillis())
                .setLocation(new LocationInfo()
                        .setLatitude(location.getLatitude())
                        .setLongitude(location.getLongitude())
                        .setRadius(location.getRadius())
                        .setDirection(location.getDirection())
                        .setSpeed(location.getSpeed())
                        .setAltitude(location.getAltitude())
                        .setCity(location.getCity())
                );
        JSONObject locTypeInfo = new JSONObject();
        // If put throws, the stack trace is printed and the object is still added, without the
        // "type" key.
        try {
            locTypeInfo.put("type", location.getLocType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray message = new JSONArray();
        message.put(tm.toJson());
        message.put(locTypeInfo);
        return message;
    }
}
