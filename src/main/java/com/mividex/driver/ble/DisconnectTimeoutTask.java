/*
 * Runs when a disconnect callback never arrives: it refreshes and closes the gatt, then posts the
 * disconnect notification itself. onConnectionStateChange cancels driver.disconnectTimer on any
 * state change.
 */
package com.mividex.driver.ble;

import java.util.TimerTask;

import com.mividex.driver.util.Logger;

final class DisconnectTimeoutTask extends TimerTask {
	final BleConnection driver;

	DisconnectTimeoutTask(BleConnection conn) {
		driver = conn;
	}

	@Override
	public final void run() {
		Logger.info(BleConnection.TAG, "diconnect call back time out");
		BleConnection.refreshGatt(driver.gatt);
		driver.closeGatt();
		driver.postDisconnectNotify();
	}
}
