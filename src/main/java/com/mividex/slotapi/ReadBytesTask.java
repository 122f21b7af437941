/*
 * Calls owner.device.readKeyData with the resource id, key type, offset and input bytes,
 * collecting its output in a buffer made for this run. It then posts the code and buffer to
 * TaskRunner.mainHandler as a ReadBytesResultTask. Without a callback the read still runs, but its
 * output is discarded when run returns.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.support.TaskRunner;

import java.io.ByteArrayOutputStream;

class ReadBytesTask implements Runnable {

    final EsIBankDeviceAsync owner;
    private final String resId;
    private final int keyType;
    private final int offset;
    private final byte[] data;
    private final AsyncKeyInterface.TypedCallback callback;

    ReadBytesTask(EsIBankDeviceAsync owner, String resId, int keyType, int offset, byte[] data, AsyncKeyInterface.TypedCallback callback) {
        this.owner = owner;
        this.resId = resId;
        this.keyType = keyType;
        this.offset = offset;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int ret = owner.device.readKeyData(resId, keyType, offset, data, bo);
        if (callback != null) {
            TaskRunner.mainHandler.post(new ReadBytesResultTask(this, callback, ret, bo));
        }
    }
}
