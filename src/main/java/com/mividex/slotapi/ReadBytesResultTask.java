/*
 * Delivers readKeyData's return code with whatever bytes were written to the buffer, as a new
 * array. The bytes are sent whatever the code, so an empty array can accompany a failure.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;

import java.io.ByteArrayOutputStream;

class ReadBytesResultTask implements Runnable {

    final ReadBytesTask task;
    private final AsyncKeyInterface.TypedCallback callback;
    private final int ret;
    private final ByteArrayOutputStream bo;

    ReadBytesResultTask(ReadBytesTask task, AsyncKeyInterface.TypedCallback callback, int ret, ByteArrayOutputStream bo) {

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
