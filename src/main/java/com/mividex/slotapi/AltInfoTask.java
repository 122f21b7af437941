package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.api.KeyCommon;
import com.mividex.support.TaskRunner;

class AltInfoTask implements Runnable {

    final EsIBankDeviceAsync owner;
    private final AsyncKeyInterface.ValueCallback2 callback;

    AltInfoTask(EsIBankDeviceAsync owner, AsyncKeyInterface.ValueCallback2 callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A new DeviceStatus per run goes to setStatusListener, which reads the status into it,
        // and then, regardless of retStatus, to the callback if one was given.
        KeyCommon.DeviceStatus data = new KeyCommon.DeviceStatus();
        int retStatus = owner.device.setStatusListener(data);
        if (callback != null) {
            TaskRunner.mainHandler.post(new AltInfoResultTask(this, callback, retStatus, data));
        }
    }
}
