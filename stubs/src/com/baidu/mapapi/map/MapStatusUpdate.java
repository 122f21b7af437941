/*
 * Stand-in for the closed Baidu map SDK (a map renderer): a change of the map's status.
 */
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    MapStatusUpdate() {
    }
}
