/*
 * Stand-in for the closed Baidu map SDK (a map renderer): there is no map engine to start, so
 * init does nothing.
 */
package com.baidu.mapapi;

public class BMapManager {
    public static void init() {
    }
}
