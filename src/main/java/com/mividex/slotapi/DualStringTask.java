/*
 * Calls owner.device.changePin with the old and new strings and the callback, then posts the
 * return code to TaskRunner.mainHandler as a DualStringResultTask. changePin runs even with a null
 * callback, which it also receives; only the posted delivery is skipped.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.support.TaskRunner;

class DualStringTask implements Runnable {

    final EsIBankDeviceAsync owner;
    private final String oldPass;
    private final String newPass;
    private final AsyncKeyInterface.TypedCallback callback;

    DualStringTask(EsIBankDeviceAsync owner, String oldPass, String newPass, AsyncKeyInterface.TypedCallback callback) {
        this.owner = owner;
        this.oldPass = oldPass;
        this.newPass = newPass;
        this.callback = callback;
    }

    @Override
    public void run() {
        int ret = owner.device.changePin(oldPass, newPass, callback);
        if (callback != null) {
            TaskRunner.mainHandler.post(new DualStringResultTask(this, callback, ret));
        }
    }
}
