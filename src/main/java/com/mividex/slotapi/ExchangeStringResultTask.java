package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;

import java.io.ByteArrayOutputStream;

class ExchangeStringResultTask implements Runnable {

    final ExchangeStringTask task;
    private final AsyncKeyInterface.TypedCallback callback;
    private final int ret;
    private final ByteArrayOutputStream bo;

    ExchangeStringResultTask(ExchangeStringTask task, AsyncKeyInterface.TypedCallback callback, int ret, ByteArrayOutputStream bo) {

        this.task = task;
        this.callback = callback;
        this.ret = ret;
        this.bo = bo;
    }

    @Override
    public void run() {
        // Delivers the collected bytes regardless of ret, never null, as the buffer exists before
        // decryptData runs.
        callback.onValue(ret, bo.toByteArray());
    }
}
