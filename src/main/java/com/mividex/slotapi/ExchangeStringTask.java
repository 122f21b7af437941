package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.support.TaskRunner;

import java.io.ByteArrayOutputStream;

class ExchangeStringTask implements Runnable {

    final EsIBankDeviceAsync owner;
    private final String dst;
    private final String resId;
    private final int keyType;
    private final byte[] data;
    private final AsyncKeyInterface.TypedCallback callback;

    ExchangeStringTask(EsIBankDeviceAsync owner, String dst, String resId, int keyType, byte[] data, AsyncKeyInterface.TypedCallback callback) {
        this.owner = owner;
        this.dst = dst;
        this.resId = resId;
        this.keyType = keyType;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // Like ExchangeTask with dst added first, but through decryptData; the callback is passed
        // into decryptData too, and it runs even when the callback is null, discarding output.
        int ret = owner.device.decryptData(dst, resId, keyType, data, bo, callback);
        if (callback != null) {
            TaskRunner.mainHandler.post(new ExchangeStringResultTask(this, callback, ret, bo));
        }
    }
}
