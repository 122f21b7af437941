/*
 * Delivers the signData return code with the bytes collected in the buffer, regardless of that
 * code. toByteArray returns a fresh array, which is empty if nothing was written and is never
 * null.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;

import java.io.ByteArrayOutputStream;

class ExchangeResultTask implements Runnable {

    final ExchangeTask task;
    private final AsyncKeyInterface.TypedCallback callback;
    private final int ret;
    private final ByteArrayOutputStream bo;

    ExchangeResultTask(ExchangeTask task, AsyncKeyInterface.TypedCallback callback, int ret, ByteArrayOutputStream bo) {

        this.task = task;
        this.callback = callback;
        this.ret = ret;
        this.bo = bo;
    }

    @Override
    public void run() {
        callback.onValue(ret, bo.toByteArray());
    }
}
