/*
 * Stand-in for the closed Baidu location SDK (com.baidu.location): instead of Baidu's location
 * service it reads the device's last known position from Android's LocationManager (GPS when the
 * option opens it, else the network provider) and hands it to the listeners on start and then
 * every scan span. No address lookup: getCity() stays null.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable fix = new Runnable() {
        @Override
        public void run() {
            // Only a cached position is read and no fresh fix is ever requested, so it may be old,
            // or absent until something else has located the device.
            Location last = lastKnown();
            // With no last known position, no listener is called at all; Baidu's client would
            // instead deliver a location whose type reports the failure.
            if (last != null) {
                BDLocation location = new BDLocation();
                location.latitude = last.getLatitude();
                location.longitude = last.getLongitude();
                location.radius = last.getAccuracy();
                location.direction = last.getBearing();
                location.speed = last.getSpeed();
                location.altitude = last.getAltitude();
                for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
                    l.onReceiveLocation(location);
                }
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        handler.removeCallbacks(fix);
        started = true;
        handler.post(fix);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(fix);
    }

    private Location lastKnown() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            Location gps = option.openGps ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
            return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
