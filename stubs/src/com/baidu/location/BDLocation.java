/*
 * Stand-in for the closed Baidu location SDK (com.baidu.location): one location fix.
 */
package com.baidu.location;

public class BDLocation {
    double latitude;
    double longitude;
    float radius;
    float direction;
    float speed;
    double altitude;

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

    /** The city of the fix: the stand-in looks up no address, so null. */
    public String getCity() {
        return null;
    }

    /** Bearing of the fix in degrees. */
    public float getDirection() {
        return direction;
    }

    /** Speed of the fix in metres per second. */
    public float getSpeed() {
        return speed;
    }

    public double getAltitude() {
        return altitude;
    }

    /** Baidu's kind of fix; the stand-in reads Android's last known position and has none: 0. */
    public int getLocType() {
        return 0;
    }
}
