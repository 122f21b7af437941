/*
 * Receives the asynchronous result of the device operation started by
 * BankDeviceImpl.encryptWithSlot. It writes successful data to the caller's stream, stores a
 * result code in the shared one-element outcome array, reports code 129 progress, and releases the
 * BlockingWaiter that the calling thread waits on.
 */
package com.mividex.slotapi;

import com.mividex.api.SyncKeyInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class WriteCallback implements ResultCallback {
    private final ByteArrayOutputStream stream;
    private final int[] outcome;
    private final SyncKeyInterface.CodeListener statusCallback;
    private final BlockingWaiter waiter;
    final BankDeviceImpl owner;

    WriteCallback(BankDeviceImpl owner, ByteArrayOutputStream stream, int[] outcome, SyncKeyInterface.CodeListener statusCallback, BlockingWaiter waiter) {
        this.owner = owner;
        this.stream = stream;
        this.outcome = outcome;
        this.statusCallback = statusCallback;
        this.waiter = waiter;
    }

    @Override
    public void onData(BaseDevice device, int errorIndex, byte[] data) {
        if(errorIndex == 0) {
            try {
                this.stream.write(data);
                this.outcome[0] = 0;
                this.owner.notifyStatus(this.statusCallback, 129, 514);
            } catch (IOException e) {
                this.outcome[0] = 1;
                this.owner.notifyStatus(this.statusCallback, 129, 517);
            }
        } else if(errorIndex == -530485255) {
            this.outcome[0] = 7;
            this.owner.notifyStatus(this.statusCallback, 129, 516);
        } else if(errorIndex == -530485256) {
            this.outcome[0] = 6;
            this.owner.notifyStatus(this.statusCallback, 129, 515);
        } else {
            this.outcome[0] = 1;
            this.owner.notifyStatus(this.statusCallback, 129, 517);
        }

        // Runs on every path after outcome is set, so the waiting caller always reads the final
        // code.
        this.waiter.notifyWaiters();
    }

    @Override
    public void onComplete(BaseDevice device) {
    }
}
