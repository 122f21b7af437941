/*
 * Runs BankDeviceImpl.encryptWithSlot in the background and collects its output in a fresh
 * in-memory stream. It then posts the result code and the stream to the callback on the main
 * handler through StreamCallbackNotifier.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.support.TaskRunner;

import java.io.ByteArrayOutputStream;

class AsyncStreamTask implements Runnable {
    final EsIBankDeviceAsync owner;
    private final String userPin;
    private final String objectId;
    private final int type;
    private final byte[] data;
    private final AsyncKeyInterface.TypedCallback callback;

    AsyncStreamTask(EsIBankDeviceAsync owner, String userPin, String objectId, int type, byte[] data, AsyncKeyInterface.TypedCallback callback) {
        this.owner = owner;
        this.userPin = userPin;
        this.objectId = objectId;
        this.type = type;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The cast requires the owner's device to be a BankDeviceImpl. The same callback is also
        // passed as the status listener, so it receives the progress codes before the final
        // result.
        int ret = ((BankDeviceImpl)this.owner.device).encryptWithSlot(this.userPin, this.objectId, this.type, this.data, stream, this.callback);
        if(this.callback != null) {
            TaskRunner.mainHandler.post(new StreamCallbackNotifier(this, this.callback, ret, stream));
        }

    }
}
