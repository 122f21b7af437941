/*
 * Stand-in for the closed Baidu map SDK (a map renderer): draws nothing and shows no location or
 * camera; it keeps the markers it is given. getMarkers is the stand-in's own: what the real map
 * would draw.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private final List<Marker> markers = new ArrayList<Marker>();

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationData(MyLocationData data) {
    }

    public void animateMapStatus(MapStatusUpdate update) {
    }

    /**
     * Baidu's addOverlay takes any overlay options and returns an Overlay; this one takes only
     * markers.
     */
    public Marker addOverlay(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /** Nothing is drawn, so nothing is tapped: the listener is never called. */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public List<Marker> getMarkers() {
        return markers;
    }
}
