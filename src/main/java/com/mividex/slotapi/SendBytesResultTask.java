/*
 * Delivers verifySignature's return code with a null value. SendBytesTask posts it only for a
 * non-null callback, since run calls it directly.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;

class SendBytesResultTask implements Runnable {

    final SendBytesTask task;
    private final AsyncKeyInterface.ValueCallback2 callback;
    private final int ret;

    SendBytesResultTask(SendBytesTask task, AsyncKeyInterface.ValueCallback2 callback, int ret) {
        this.task = task;
        this.callback = callback;
        this.ret = ret;
    }

    @Override
    public void run() {
        callback.onValue(ret, null);
    }
}
