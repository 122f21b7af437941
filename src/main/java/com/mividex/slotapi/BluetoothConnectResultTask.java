/*
 * Hands the sendToDevice return code to the callback with a null value. run dereferences the
 * callback, and BluetoothConnectTask posts it only when the callback is non-null.
 */
package com.mividex.slotapi;

import com.mividex.api.AsyncKeyInterface;

class BluetoothConnectResultTask implements Runnable {
    final BluetoothConnectTask task;
    private final AsyncKeyInterface.ValueCallback2 callback;
    private final int ret;

    BluetoothConnectResultTask(BluetoothConnectTask task, AsyncKeyInterface.ValueCallback2 callback, int ret) {

        this.task = task;
        this.callback = callback;
        this.ret = ret;
    }

    @Override
    public void run() {
        callback.onValue(ret, null);
    }
}
