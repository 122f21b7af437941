/*
 * Delivers connectKey's return code with a null value. WriteBytesTask posts it only for a non-null
 * callback, since run calls it directly.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;

class WriteBytesResultTask implements Runnable {

    final WriteBytesTask task;
    private final AsyncKeyInterface.ValueCallback2 callback;
    private final int ret;

    WriteBytesResultTask(WriteBytesTask task, AsyncKeyInterface.ValueCallback2 callback, int ret) {
        this.task = task;
        this.callback = callback;
        this.ret = ret;
    }

    @Override
    public void run() {
        callback.onValue(ret, null);
    }
}
