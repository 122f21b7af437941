/*
 * Blocking watchdog that checks configWritten under dataLock every 10 ms for 1000 rounds, about 10
 * seconds, and returns once it is set. Otherwise it releases the connection under the class lock,
 * fires the timeout hook and posts a disconnect notification.
 */
package com.mividex.driver.ble;

import com.mividex.driver.util.Logger;

final class ConnectTimeoutTask implements Runnable {
	final BleConnection driver;

	ConnectTimeoutTask(BleConnection conn) {
		driver = conn;
	}

	public final void run() {
		// Poll for up to about 10 seconds
		for (int i = 0; i < 1000; i++) {
			synchronized (driver.dataLock) {
				if (driver.configWritten) {
					return;
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Logger.info(BleConnection.TAG, "连接回调超时");
		synchronized (BleConnection.class) {
			BleConnection.releaseConnection(driver);
		}
		BleConnection.onConnectTimeout(driver);
		driver.postDisconnectNotify();
	}
}
