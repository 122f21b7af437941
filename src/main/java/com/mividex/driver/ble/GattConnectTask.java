/*
 * Opens a GATT link with autoConnect false, so it tries once directly instead of waiting for the
 * device to appear. The returned handle is stored in driver.gatt, and events go to
 * driver.gattCallback.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothDevice;

final class GattConnectTask implements Runnable {
	final BleConnection driver;
	private final BluetoothDevice device;

	GattConnectTask(BleConnection conn, BluetoothDevice dev) {
		driver = conn;
		device = dev;
	}

	public final void run() {
		driver.gatt = device.connectGatt(driver.context,
				false, driver.gattCallback);
	}
}
