/*
 * Creates an empty CertEntry for each run, lets owner.device.getCertInfo write into it, and posts
 * the code and entry to TaskRunner.mainHandler as an InfoResultTask when a callback exists. The
 * entry is passed on even if getCertInfo failed.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.api.KeyCommon;
import com.mividex.support.TaskRunner;

class InfoTask implements Runnable {

    final EsIBankDeviceAsync owner;
    private final AsyncKeyInterface.ValueCallback2 callback;

    InfoTask(EsIBankDeviceAsync owner, AsyncKeyInterface.ValueCallback2 callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void run() {
        KeyCommon.CertEntry data = new KeyCommon.CertEntry();
        int retStatus = owner.device.getCertInfo(data);
        if (callback != null) {
            TaskRunner.mainHandler.post(new InfoResultTask(this, callback, retStatus, data));
        }
    }
}
