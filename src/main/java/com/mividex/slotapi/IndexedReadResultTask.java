/*
 * Delivers the readData return code and a copy of the buffered bytes to the ValueCallback2. The
 * bytes go out whatever the code is, so a failed read may arrive as an empty array.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;

import java.io.ByteArrayOutputStream;

class IndexedReadResultTask implements Runnable {

    final IndexedReadTask task;
    private final AsyncKeyInterface.ValueCallback2 callback;
    private final int ret;
    private final ByteArrayOutputStream bo;

    IndexedReadResultTask(IndexedReadTask task, AsyncKeyInterface.ValueCallback2 callback, int ret, ByteArrayOutputStream bo) {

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
