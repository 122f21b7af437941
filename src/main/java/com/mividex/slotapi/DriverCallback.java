/*
 * Turns driver event codes into slot events on the owning DriverConnector. Code 2 marks the
 * default device connected. Code 3 removes the driver device, sets it idle and dispatches event 0.
 * Every other code dispatches event 4 with one of two values.
 */
package com.mividex.slotapi;

class DriverCallback implements
		com.mividex.driver.config.BluetoothManager2.EventListener {
	final DriverConnector owner;

	DriverCallback(DriverConnector connector) {
		owner = connector;
	}

	@Override
	public void onEvent(int event) {
		if (event == 2) {
			BaseDevice device = owner.getDefaultDevice();
			device.setState(2);
			owner.dispatchEvent(new Event(2, device.getId()));
		} else if (event == 3) {
			BaseDevice device = owner.devices
					.remove(DriverConnector.DRIVER_DEVICE_ID);
			if (device != null) {
				device.setState(BaseDevice.STATE_IDLE);
			}
			// Event 0 is dispatched even when no device was registered under that id.
			owner.dispatchEvent(new Event(0, DriverConnector.DRIVER_DEVICE_ID));
		} else if (event == 4) {
			owner.dispatchEvent(new Event(4,
					DriverConnector.DRIVER_DEVICE_ID, -530573565));
		} else {
			owner.dispatchEvent(new Event(4,
					DriverConnector.DRIVER_DEVICE_ID, -530573567));
		}
	}
}
