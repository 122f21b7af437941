/*
 * Calls owner.device.readData with the start and next values and a new output buffer, then posts
 * the code and buffer to TaskRunner.mainHandler as an IndexedReadResultTask. The read happens even
 * when the callback is null; only the delivery is skipped.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.support.TaskRunner;

import java.io.ByteArrayOutputStream;

class IndexedReadTask implements Runnable {

    final EsIBankDeviceAsync owner;
    private final int start;
    private final int next;
    private final AsyncKeyInterface.ValueCallback2 callback;

    IndexedReadTask(EsIBankDeviceAsync owner, int start, int next, AsyncKeyInterface.ValueCallback2 callback) {
        this.owner = owner;
        this.start = start;
        this.next = next;
        this.callback = callback;
    }

    @Override
    public void run() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int ret = owner.device.readData(start, next, bo);

        if (callback != null) {
            TaskRunner.mainHandler.post(new IndexedReadResultTask(this, callback, ret, bo));
        }
    }
}
