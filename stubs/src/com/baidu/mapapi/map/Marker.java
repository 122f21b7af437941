/*
 * Stand-in for the closed Baidu map SDK (a map renderer): a marker placed by addOverlay, keeping
 * its position and title; its icon is not drawn.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker {
    private final LatLng position;
    private String title;

    Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
