/*
 * Calls owner.device.connectKey with the resource id, key type, offset and bytes, then posts the
 * return code to TaskRunner.mainHandler as a WriteBytesResultTask. connectKey runs even when no
 * callback was given; only the delivery is skipped.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.support.TaskRunner;

class WriteBytesTask implements Runnable {

    final EsIBankDeviceAsync owner;
    private final String resId;
    private final int keyType;
    private final int offset;
    private final byte[] data;
    private final AsyncKeyInterface.ValueCallback2 callback;

    WriteBytesTask(EsIBankDeviceAsync owner, String resId, int keyType, int offset, byte[] data, AsyncKeyInterface.ValueCallback2 callback) {
        this.owner = owner;
        this.resId = resId;
        this.keyType = keyType;
        this.offset = offset;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        int ret = owner.device.connectKey(resId, keyType, offset, data);
        if (callback != null) {
            TaskRunner.mainHandler.post(new WriteBytesResultTask(this, callback, ret));
        }
    }
}
