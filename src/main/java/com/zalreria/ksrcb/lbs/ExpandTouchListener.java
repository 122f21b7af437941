/*
 * Collapses an expanded item when a touch ends and sets its canExpand flag.
 */
package com.zalreria.ksrcb.lbs;

import android.view.MotionEvent;
import android.view.View;

/** 展开状态下触摸时收起详情 */
class ExpandTouchListener implements View.OnTouchListener {
    private final ExpandableLayoutItem item;

    ExpandTouchListener(ExpandableLayoutItem item) {
        this.item = item;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (item.isExpanded() && event.getAction() == MotionEvent.ACTION_UP) {
            item.collapse();
            item.canExpand = true;
        }
        // Returning true for ACTION_DOWN while expanded consumes that press, so the view's own
        // onTouchEvent does not get it.
        return item.isExpanded() && event.getAction() == MotionEvent.ACTION_DOWN;
    }
}
