/*
 * Delivers exportCert's return code and the bytes it wrote, as a new array, to the callback. The
 * code is not checked here, so the receiver decides whether the bytes are usable.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;

import java.io.ByteArrayOutputStream;

class ReadStreamResultTask implements Runnable {

    final ReadStreamTask task;
    private final AsyncKeyInterface.TypedCallback callback;
    private final int ret;
    private final ByteArrayOutputStream bo;

    ReadStreamResultTask(ReadStreamTask task, AsyncKeyInterface.TypedCallback callback, int ret, ByteArrayOutputStream bo) {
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
