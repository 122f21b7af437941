/*
 * Static, non-instantiable helper that reads pointer indices from MotionEvent actions.
 */
package com.albeno.sdk.widget.zoomview;

import android.view.MotionEvent;

/**
 * The pointer index packed into a pointer-up/down action.
 */
final class PointerCompat
{
    private PointerCompat()
    {
    }

    static int getPointerIndex(int action)
    {
        // Masks the index bits and shifts them down: action 0x0105, a pointer down for index 1,
        // gives 1.
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
