/*
 * Stand-in for the closed Baidu map SDK (a map renderer): a marker icon, which nothing draws.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
