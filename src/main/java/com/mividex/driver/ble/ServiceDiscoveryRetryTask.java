/*
 * Polls the bond state every 100 ms and signals onIsscServiceFound once the device is bonded. If
 * it never bonds within maxWaitMs, it returns without signalling.
 */
package com.mividex.driver.ble;

final class ServiceDiscoveryRetryTask implements Runnable {
	final BleConnection driver;
	private final int maxWaitMs;

	ServiceDiscoveryRetryTask(BleConnection conn) {
		driver = conn;
		maxWaitMs = 30000;
	}

	public final void run() {
		// Wait for the device to become bonded, checking every 100 ms
		for (int i = 0; i <= this.maxWaitMs / 100; i++) {
			if (BleDeviceManager.getInstance(driver.context)
					.isBonded(driver.address)) {
				BleConnection.onIsscServiceFound(driver);
				break;
			}

			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
