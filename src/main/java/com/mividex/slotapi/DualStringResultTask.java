/*
 * Passes the changePin return code, with a null value, to the callback. DualStringTask posts it
 * only for a non-null callback, since run dereferences it.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;

class DualStringResultTask implements Runnable {
    final DualStringTask task;
    private final AsyncKeyInterface.TypedCallback callback;
    private final int ret;

    DualStringResultTask(DualStringTask task, AsyncKeyInterface.TypedCallback callback, int ret) {

        this.task = task;
        this.callback = callback;
        this.ret = ret;
    }

    @Override
    public void run() {
        callback.onValue(ret, null);
    }
}
