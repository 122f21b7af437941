/*
 * Calls owner.device.verifySignature on the stored bytes and posts the return code to
 * TaskRunner.mainHandler as a SendBytesResultTask. The call runs whether or not a callback was
 * given; only the delivery depends on it.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.support.TaskRunner;

class SendBytesTask implements Runnable {

    final EsIBankDeviceAsync owner;
    private final byte[] data;
    private final AsyncKeyInterface.ValueCallback2 callback;

    SendBytesTask(EsIBankDeviceAsync owner, byte[] data, AsyncKeyInterface.ValueCallback2 callback) {
        this.owner = owner;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        int ret = owner.device.verifySignature(data);
        if (callback != null) {
            TaskRunner.mainHandler.post(new SendBytesResultTask(this, callback, ret));
        }
    }
}
