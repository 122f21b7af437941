/*
 * Calls owner.device.sendToDevice with the stored Bluetooth device and bytes, then posts the
 * return code to TaskRunner.mainHandler wrapped in a BluetoothConnectResultTask. The device call
 * runs whether or not a callback was given; only the delivery is skipped when the callback is
 * null.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothDevice;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.support.TaskRunner;

class BluetoothConnectTask implements Runnable {

    final EsIBankDeviceAsync owner;
    private final BluetoothDevice device;
    private final byte[] data;
    private final AsyncKeyInterface.ValueCallback2 callback;

    BluetoothConnectTask(EsIBankDeviceAsync owner, BluetoothDevice device, byte[] data, AsyncKeyInterface.ValueCallback2 callback) {
        this.owner = owner;
        this.device = device;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        int ret = owner.device.sendToDevice(device, data);
        if (callback != null) {
            TaskRunner.mainHandler.post(new BluetoothConnectResultTask(this, callback, ret));
        }
    }
}
