/*
 * Stand-in for the closed Baidu map SDK's geocoding search: a found address's point.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class GeoCodeResult {
    private LatLng location;

    public LatLng getLocation() {
        return location;
    }
}
