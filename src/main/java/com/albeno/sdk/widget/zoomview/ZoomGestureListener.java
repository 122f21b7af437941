/*
 * Callbacks a touch handler fires for fling, drag and pinch-zoom gestures.
 */
package com.albeno.sdk.widget.zoomview;

interface ZoomGestureListener
{
    void onFling(float startX, float startY, float velocityX, float velocityY);
    void onDrag(float dx, float dy);
    void onZoom(float scale, float focusX, float focusY);
}
