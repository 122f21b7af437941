/*
 * Finds the 1E4D characteristic inside the FE7D service and enables notifications on it. If the
 * device is not yet bonded, it also starts a thread that waits for bonding before signalling the
 * issc path.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

final class CharacteristicLookupTask implements Runnable {
	final BleConnection driver;

	CharacteristicLookupTask(BleConnection conn) {
		driver = conn;
	}

	public final void run() {
		List<BluetoothGattService> services = driver
				.getServices();
		// A null service list, e.g. before discovery has finished, leaves the task doing nothing.
		if (services != null)
			for (BluetoothGattService service : services) {
				if (service.getUuid().equals(driver.SERVICE_FE7D_UUID)) {
					for (BluetoothGattCharacteristic character : service
							.getCharacteristics()) {
						if (character.getUuid().equals(
								driver.CHAR_1E4D_UUID)) {
							if (BleDeviceManager.getInstance(
									driver.context)
									.isUnbonded(driver.address)) {
								new Thread(new ServiceDiscoveryRetryTask(
										driver))
										.start();
							}
							driver.enableNotification(character);
							break;
						}
					}
				}
			}
	}
}
