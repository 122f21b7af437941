package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.api.KeyCommon;

class AltInfoResultTask implements Runnable {
    final AltInfoTask task;
    private final AsyncKeyInterface.ValueCallback2 callback;
    private final int retStatus;
    private final KeyCommon.DeviceStatus data;

    AltInfoResultTask(AltInfoTask task, AsyncKeyInterface.ValueCallback2 callback, int retStatus, KeyCommon.DeviceStatus data) {

        this.task = task;
        this.callback = callback;
        this.retStatus = retStatus;
        this.data = data;
    }

    @Override
    public void run() {
        // Delivers the same DeviceStatus object setStatusListener filled, without checking
        // retStatus; read retStatus before its fields.
        callback.onValue(retStatus, data);
    }
}
