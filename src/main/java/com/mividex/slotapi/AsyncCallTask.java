/*
 * Runs the owner's device writeData call off the caller's thread and, when a callback is given,
 * posts its result code back through the main handler via CallbackNotifier.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.support.TaskRunner;

class AsyncCallTask implements Runnable {
    final EsIBankDeviceAsync owner;
    private final int command;
    private final byte[] data;
    private final AsyncKeyInterface.ValueCallback2 callback;

    AsyncCallTask(EsIBankDeviceAsync owner, int command, byte[] data, AsyncKeyInterface.ValueCallback2 callback) {
        this.owner = owner;
        this.command = command;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Only the result code travels on; CallbackNotifier delivers it with a null byte array.
        int ret = this.owner.device.writeData(this.command, this.data);
        if(this.callback != null) {
            TaskRunner.mainHandler.post(new CallbackNotifier(this, this.callback, ret));
        }

    }
}
