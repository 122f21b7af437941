/*
 * Runnable posted by ScanReceiver that wraps a found BluetoothDevice in a BluetoothDeviceInfo and
 * hands it to the scanner's listener, checking again that the listener is still set when the task
 * runs.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothDevice;

class DeviceFoundTask implements Runnable {
	private final BluetoothDevice device;
	final ScanReceiver rcv;

	DeviceFoundTask(ScanReceiver scanReceiver, BluetoothDevice btDevice) {
		rcv = scanReceiver;
		device = btDevice;
	}

	@Override
	public void run() {
		if (rcv.scanner.listener != null) {
			rcv.scanner.listener.onDeviceFound(rcv.scanner,
					BluetoothDeviceInfo.fromBluetoothDevice(this.device));
		}
	}
}
