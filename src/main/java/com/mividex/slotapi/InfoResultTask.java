/*
 * Delivers getCertInfo's return code together with the CertEntry that InfoTask created and
 * getCertInfo filled. The code is not checked here, so a receiver must test it before relying on
 * the entry's fields.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.api.KeyCommon;

class InfoResultTask implements Runnable {
    final InfoTask task;
    private final AsyncKeyInterface.ValueCallback2 callback;
    private final int retStatus;
    private final KeyCommon.CertEntry data;

    InfoResultTask(InfoTask task, AsyncKeyInterface.ValueCallback2 callback, int retStatus, KeyCommon.CertEntry data) {

        this.task = task;
        this.callback = callback;
        this.retStatus = retStatus;
        this.data = data;
    }

    @Override
    public void run() {
        callback.onValue(retStatus, data);
    }
}
