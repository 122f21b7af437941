/*
 * Stand-in for the closed Baidu map SDK (a map renderer): a marker icon, by its drawable id.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
