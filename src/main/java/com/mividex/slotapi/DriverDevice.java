/*
 * Slot device backed by the BluetoothManager2 driver singleton. transmit forwards each APDU to the
 * driver's transceive; connect only reports state; disconnect stops the driver and then returns to
 * idle.
 */
package com.mividex.slotapi;

class DriverDevice extends BaseDevice {
	@Override
	public synchronized int transmit(byte[] apdu, int size, byte[] answer,
			int[] p) {
		return com.mividex.driver.config.BluetoothManager2.getInstance(
				com.mividex.support.LibraryLoader.getContext()).transceive(
				apdu, size, answer, p);
	}

	@Override
	public boolean connect() {
		// Nothing is started here. It returns true only after DriverCallback has set state 2.
		return isConnected2();
	}

	@Override
	public synchronized void disconnect() {
		com.mividex.driver.config.BluetoothManager2.getInstance(
				com.mividex.support.LibraryLoader.getContext()).stop();
		setState(STATE_IDLE);
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public int getId() {
		return DriverConnector.DRIVER_DEVICE_ID;
	}

	@Override
	protected int getCommunicatorType() {
		return 2;
	}
}
