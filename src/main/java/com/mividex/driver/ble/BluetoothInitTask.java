/*
 * Fetches the default Bluetooth adapter and the system BluetoothManager into the given
 * BleDeviceManager, then wakes every thread waiting on the shared lock.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

final class BluetoothInitTask implements Runnable {
    private final Object lock;
    final BleDeviceManager manager;

    BluetoothInitTask(BleDeviceManager manager, Object lock) {
        this.manager = manager;
        this.lock = lock;
    }

    @Override
    public final void run() {
        // Both are written before notifyAll, so the waiting initBluetooth sees them once wait
        // returns.
        manager.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // "bluetooth" is the value of Context.BLUETOOTH_SERVICE, so the cast to BluetoothManager
        // matches what the system returns.
        manager.bluetoothManager = (BluetoothManager) manager.appContext.getSystemService("bluetooth");
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
