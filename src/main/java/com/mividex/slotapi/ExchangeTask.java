/*
 * Calls owner.device.signData with the resource id, key type, input bytes, a new output buffer and
 * the callback. It then posts the code and buffer to TaskRunner.mainHandler as an
 * ExchangeResultTask. The buffer is made per run, and with a null callback signData still runs but
 * its output is dropped.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.support.TaskRunner;

import java.io.ByteArrayOutputStream;

class ExchangeTask implements Runnable {

    final EsIBankDeviceAsync owner;
    private final String resId;
    private final int keyType;
    private final byte[] data;
    private final AsyncKeyInterface.TypedCallback callback;

    ExchangeTask(EsIBankDeviceAsync owner, String resId, int keyType, byte[] data, AsyncKeyInterface.TypedCallback callback) {
        this.owner = owner;
        this.resId = resId;
        this.keyType = keyType;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int ret = owner.device.signData(resId, keyType, data, bo, callback);
        if (callback != null) {
            TaskRunner.mainHandler.post(new ExchangeResultTask(this, callback, ret, bo));
        }
    }
}
