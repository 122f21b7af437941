/*
 * Starts service discovery, whose result arrives in onServicesDiscovered. If gatt is null or
 * discoverServices returns false, it flags and counts a reconnect and then disconnects.
 */
package com.mividex.driver.ble;

import com.mividex.driver.util.Logger;

final class DiscoverServicesTask implements Runnable {
	final BleConnection driver;

	DiscoverServicesTask(BleConnection conn) {
		driver = conn;
	}

	public final void run() {
		if ((driver.gatt == null)
				|| (!driver.gatt.discoverServices())) {
			Logger.info(BleConnection.TAG,
					"call dicoverServices failed and disconnect");
			driver.reconnecting = true;
			driver.reconnectCount += 1;
			driver.disconnectGatt();
		}
	}
}
