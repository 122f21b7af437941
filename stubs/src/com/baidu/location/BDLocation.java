/*
 * Stand-in for the closed Baidu location SDK (com.baidu.location): one location fix.
 */
package com.baidu.location;

public class BDLocation {
    double latitude;
    double longitude;
    String city;
    float radius;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy of the fix in metres. */
    public float getRadius() {
        return radius;
    }

    /** The city of the fix; null when the address is unknown. */
    public String getCity() {
        return city;
    }
}
