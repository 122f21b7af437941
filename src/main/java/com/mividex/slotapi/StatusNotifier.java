/*
 * Runnable that BankDeviceImpl.notifyStatus posts to the main handler, so a CodeListener receives
 * its code and progress value on that thread rather than on the worker.
 */
package com.mividex.slotapi;

import com.mividex.api.SyncKeyInterface;

class StatusNotifier implements Runnable {
    final BankDeviceImpl owner;
    private final SyncKeyInterface.CodeListener listener;
    private final int code;
    private final int progress;

    StatusNotifier(BankDeviceImpl owner, SyncKeyInterface.CodeListener listener, int code, int progress) {
        this.owner = owner;
        this.listener = listener;
        this.code = code;
        this.progress = progress;
    }

    @Override
    public void run() {
        this.listener.onCode(this.code, this.progress);
    }
}
