/*
 * Requests a disconnect, whose result comes back through the connection-state callback. With no
 * gatt no callback can come, so the notification is posted directly.
 */
package com.mividex.driver.ble;

import com.mividex.driver.util.Logger;

final class DisconnectTask implements Runnable {
	final BleConnection driver;

	DisconnectTask(BleConnection conn) {
		driver = conn;
	}

	public final void run() {
		if (driver.gatt != null) {
			driver.gatt.disconnect();
		} else {
			Logger
					.warn(BleConnection.TAG, "mBluetoothGatt aready release");
			driver.postDisconnectNotify();
		}
	}
}
