/*
 * Stand-in for the closed Baidu map SDK (a map renderer): makes map status changes.
 */
package com.baidu.mapapi.map;

public class MapStatusUpdateFactory {
    /**
     * The status given is dropped.
     */
    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate();
    }
}
