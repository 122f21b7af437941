/*
 * Stand-in for the closed Baidu map SDK (a map renderer): makes marker icons from drawables.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
    /**
     * The id is ignored; Baidu's version loads the drawable as a bitmap.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
