/*
 * Plain holder filled through chained setters and read only through toJson; unset numbers stay 0
 * and an unset city stays null.
 */
package com.zalreria.cordova.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One location fix as the page reads it; the setters chain.
 */
public class LocationInfo {
    private double latitude;
    private double longitude;
    private float radius;
    private float direction;
    private float speed;
    private double altitude;
    private String city;

    public LocationInfo setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public LocationInfo setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public LocationInfo setRadius(float radius) {
        this.radius = radius;
        return this;
    }

    public LocationInfo setDirection(float direction) {
        this.direction = direction;
        return this;
    }

    public LocationInfo setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    public LocationInfo setAltitude(double altitude) {
        this.altitude = altitude;
        return this;
    }

    public LocationInfo setCity(String city) {
        this.city = city;
        return this;
    }

    /**
     * Floats are widened to double, so a radius of 1.1f is written as about 1.100000023841858. A
     * null city removes the key rather than writing JSON null, and a NaN or infinite number makes
     * put throw JSONException.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("radius", radius);
        json.put("direction", direction);
        json.put("speed", speed);
        json.put("altitude", altitude);
        json.put("city", city);
        return json;
    }
}
