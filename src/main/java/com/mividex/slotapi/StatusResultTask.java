/*
 * Delivers getStatus's return code with a null value to the callback. StatusTask posts it only
 * when that callback is non-null, since run dereferences it.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;

class StatusResultTask implements Runnable {

    final StatusTask task;
    private final AsyncKeyInterface.ValueCallback2 callback;
    private final int retStatus;

    StatusResultTask(StatusTask task, AsyncKeyInterface.ValueCallback2 callback, int retStatus) {
        this.task = task;
        this.callback = callback;
        this.retStatus = retStatus;
    }

    @Override
    public void run() {
        callback.onValue(retStatus, null);
    }
}
