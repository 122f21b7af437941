/*
 * A Thread subclass whose run calls owner.device.setCommType with the stored status, then posts
 * the return code to TaskRunner.mainHandler as an IntSendResultTask. setCommType runs even when no
 * callback was given.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.support.TaskRunner;

class IntSendThread extends Thread {

    final EsIBankDeviceAsync owner;
    private final int status;
    private final AsyncKeyInterface.ValueCallback2 callback;

    IntSendThread(EsIBankDeviceAsync owner, int status, AsyncKeyInterface.ValueCallback2 callback) {
        this.owner = owner;
        this.status = status;
        this.callback = callback;
    }

    @Override
    public void run() {
        int ret = owner.device.setCommType(status);
        if (callback != null) {
            TaskRunner.mainHandler.post(new IntSendResultTask(this, callback, ret));
        }

    }
}
