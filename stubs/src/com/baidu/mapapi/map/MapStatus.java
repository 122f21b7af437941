/*
 * Stand-in for the closed Baidu map SDK (a map renderer): the map's centre and zoom, which
 * nothing draws.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
    MapStatus() {
    }

    public static class Builder {
        /**
         * Target and zoom are dropped, so the built status carries neither.
         */
        public Builder target(LatLng target) {
            return this;
        }

        public Builder zoom(float zoom) {
            return this;
        }

        public MapStatus build() {
            return new MapStatus();
        }
    }
}
