/*
 * Clears the ExpandableLayoutItem's animating flag when run; scheduling it is left to the caller.
 */
package com.zalreria.ksrcb.lbs;

/**
 * 重新设置item动画标志
 *
 */
class ResetItemFlagRunnable implements Runnable {

    final ExpandableLayoutItem item;

    ResetItemFlagRunnable(ExpandableLayoutItem item) {
        this.item = item;
    }


    @Override
    public void run() {
        item.animating = false;
    }
}
