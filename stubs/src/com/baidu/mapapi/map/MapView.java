/*
 * Stand-in for the closed Baidu map SDK (a map renderer): draws no map. It holds the BaiduMap
 * that keeps what the app puts on it, and three empty children in the SDK's order (map surface,
 * logo, zoom controls), since the app pads the third one.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Blank placeholders: padding the third one moves nothing on screen.
        for (int i = 0; i < 3; i++) {
            addView(new View(context));
        }
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
