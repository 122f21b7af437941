/*
 * Sets the item's animating flag back to false when it runs, exactly as ResetItemFlagRunnable
 * does.
 */
package com.zalreria.ksrcb.lbs;

/**
 * 展开、折叠任务
 *
 */
class ResetItemFlagTask implements Runnable {

    final ExpandableLayoutItem item;

    ResetItemFlagTask(ExpandableLayoutItem item) {
        this.item = item;
    }

    @Override
    public void run() {
        item.animating = false;
    }
}
