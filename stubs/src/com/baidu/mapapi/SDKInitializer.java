/*
 * Stand-in for the closed Baidu map SDK (a map renderer): there is no native map engine to load,
 * so initialize does nothing.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
