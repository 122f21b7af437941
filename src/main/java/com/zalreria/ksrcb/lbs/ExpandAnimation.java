/*
 * Grows a view from zero toward targetHeight over the animation, then lets it size itself with
 * WRAP_CONTENT. Unlike the collapse animation, it never changes the item's expanded flag.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 展开动画
 *
 */
class ExpandAnimation extends Animation {

    final ExpandableLayoutItem item;

    final View view;

    final int height;

    ExpandAnimation(ExpandableLayoutItem item, View view, int targetHeight) {
        this.item = item;
        this.view = view;
        this.height = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: a height of 200 at time 0.5 gives 100. At time 1 the layout switches to
        // WRAP_CONTENT rather than 200.
        view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (height * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

}
