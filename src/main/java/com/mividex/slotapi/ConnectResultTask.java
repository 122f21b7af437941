/*
 * Delivers the login return code with a null value to the TypedCallback. ConnectTask2 posts it
 * only when that callback is non-null, since run dereferences it.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;

class ConnectResultTask implements Runnable {

    final ConnectTask2 task;
    private final AsyncKeyInterface.TypedCallback callback;
    private final int ret;

    ConnectResultTask(ConnectTask2 task, AsyncKeyInterface.TypedCallback callback, int ret) {
        this.task = task;
        this.callback = callback;
        this.ret = ret;
    }

    @Override
    public void run() {
        callback.onValue(ret, null);
    }
}
