/*
 * Delivers setCommType's return code with a null value. IntSendThread posts it only when its
 * callback is non-null, since run calls the callback directly.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;

class IntSendResultTask implements Runnable {

    final IntSendThread task;
    private final AsyncKeyInterface.ValueCallback2 callback;
    private final int ret;

    IntSendResultTask(IntSendThread task, AsyncKeyInterface.ValueCallback2 callback, int ret) {
        this.task = task;
        this.callback = callback;
        this.ret = ret;
    }

    @Override
    public void run() {
        callback.onValue(ret, null);
    }
}
