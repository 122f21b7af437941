/*
 * Calls owner.device.login with the address and callback, then posts the return code to
 * TaskRunner.mainHandler as a ConnectResultTask. Unlike the other tasks here, a null callback
 * skips the login call itself, not just the delivery.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.support.TaskRunner;

class ConnectTask2 implements Runnable {

    final EsIBankDeviceAsync owner;
    private final AsyncKeyInterface.TypedCallback callback;
    private final String address;

    ConnectTask2(EsIBankDeviceAsync owner, AsyncKeyInterface.TypedCallback callback, String address) {
        this.owner = owner;
        this.callback = callback;
        this.address = address;
    }

    @Override
    public void run() {
        if (callback != null) {
            int ret = owner.device.login(address, callback);
            TaskRunner.mainHandler.post(new ConnectResultTask(this, callback, ret));
        }
    }
}
