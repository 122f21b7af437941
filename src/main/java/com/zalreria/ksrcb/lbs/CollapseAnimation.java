/*
 * Shrinks a view from its starting height to zero over the animation, then hides it and marks the
 * ExpandableLayoutItem collapsed.
 */
package com.zalreria.ksrcb.lbs;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 折叠动画
 *
 */
class CollapseAnimation extends Animation {

    final ExpandableLayoutItem item;

    final View view;

    final int height;

    CollapseAnimation(ExpandableLayoutItem item, View view, int targetHeight) {
        this.item = item;
        this.view = view;
        this.height = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // On the final frame the view is set GONE instead of getting height 0, and expanded is
        // cleared only at that point.
        if (interpolatedTime == 1) {
            view.setVisibility(View.GONE);
            item.expanded = false;
        } else {
            // Example: a height of 200 at interpolatedTime 0.25 gives 200 - 50 = 150.
            view.getLayoutParams().height = height - (int) (height * interpolatedTime);
            view.requestLayout();
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

}
