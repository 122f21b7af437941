/*
 * Calls owner.device.exportCert with the password, resource id, pin flag, id, offset and length,
 * writing into a buffer created for this run. It then posts the code and buffer to
 * TaskRunner.mainHandler as a ReadStreamResultTask. The export runs even when the callback is
 * null; only the delivery is skipped, and the buffer is then dropped.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.support.TaskRunner;

import java.io.ByteArrayOutputStream;

class ReadStreamTask implements Runnable {

    final EsIBankDeviceAsync owner;
    private final String pass;
    private final String resId;
    private final boolean pin;
    private final int id;
    private final int offset;
    private final int length;
    private final AsyncKeyInterface.TypedCallback callback;

    ReadStreamTask(EsIBankDeviceAsync owner, String pass, String resId, boolean pin, int id, int offset, int length, AsyncKeyInterface.TypedCallback callback) {
        this.owner = owner;
        this.pass = pass;
        this.resId = resId;
        this.pin = pin;
        this.id = id;

        this.offset = offset;

        this.length = length;
        this.callback = callback;
    }

    @Override
    public void run() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int ret = owner.device.exportCert(pass, resId, pin, id, offset, length, bo);
        if (callback != null) {
            TaskRunner.mainHandler.post(new ReadStreamResultTask(this, callback, ret, bo));
        }
    }
}
