/*
 * Slot manager for the BluetoothManager2 driver. The constructor installs a DriverCallback as the
 * driver's listener; start enables the driver and asks to be discoverable for the timeout, and
 * stop stops it. getDefaultDevice creates a DriverDevice under DRIVER_DEVICE_ID on first use.
 * DriverCallback removes it on event 3, so the next call creates a fresh device.
 */
package com.mividex.slotapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DriverConnector extends EventDispatcher {
	public static final int DRIVER_DEVICE_ID = 0x2000001;

	private com.mividex.driver.config.BluetoothManager2 driver;
	private com.mividex.driver.config.BluetoothManager2.EventListener callback = new DriverCallback(this);
	/**
	 * Synchronized because DriverCallback reads and removes entries from the driver's listener
	 * calls.
	 */
	Map<Integer, BaseDevice> devices = Collections
			.synchronizedMap(new HashMap<Integer, BaseDevice>());

	DriverConnector() {
		driver = com.mividex.driver.config.BluetoothManager2
				.getInstance(com.mividex.support.LibraryLoader.getContext());
		driver.setListener(callback);
	}

	@Override
	public synchronized void stop() {
		driver.stop();
	}

	@Override
	public synchronized void start(int timeout) {
		driver.enable();
		driver.requestDiscoverable(timeout);
	}

	@Override
	public BaseDevice getDevice(int slot) {
		return devices.get(slot);
	}

	@Override
	public List<BaseDevice> getDevices() {
		// Returns a snapshot copy, so later changes to the map don't show in it.
		return Collections.unmodifiableList(new ArrayList<BaseDevice>(devices
				.values()));
	}

	@Override
	public BaseDevice getDefaultDevice() {
		BaseDevice device = null;
		if (devices.containsKey(DRIVER_DEVICE_ID)) {
			device = devices.get(DRIVER_DEVICE_ID);
		} else {
			device = new DriverDevice();
			devices.put(device.getId(), device);
		}
		return device;
	}
}
