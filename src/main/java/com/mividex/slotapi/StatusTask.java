/*
 * Reads owner.device.getStatus and posts the value to TaskRunner.mainHandler wrapped in a
 * StatusResultTask. The status is read even when no callback was given; only the delivery is
 * skipped.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.support.TaskRunner;

class StatusTask implements Runnable {

    final EsIBankDeviceAsync owner;
    private final AsyncKeyInterface.ValueCallback2 callback;

    StatusTask(EsIBankDeviceAsync owner, AsyncKeyInterface.ValueCallback2 callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        int retStatus = owner.device.getStatus();
        if (callback != null) {
            TaskRunner.mainHandler.post(new StatusResultTask(this, callback, retStatus));
        }
    }
}
