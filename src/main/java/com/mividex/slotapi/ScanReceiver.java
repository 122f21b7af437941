/*
 * Broadcast receiver for classic discovery intents. It passes found devices, discovery start and
 * discovery finish to the owning scanner's listener by posting tasks on
 * EsBluetoothScanner.handler, so callbacks run on that handler's thread instead of inside
 * onReceive.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mividex.support.Logger;

class ScanReceiver extends BroadcastReceiver {
	final EsBluetoothScanner scanner;

	ScanReceiver(EsBluetoothScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null) {
				return;
			}
			// Devices that report no name are dropped before the accept check.
			if (device.getName() == null) {
				return;
			}
			// Devices that acceptsDevice rejects are only logged and never reach the listener.
			boolean acceptsDevice = scanner.acceptsDevice(device);
			if (acceptsDevice) {
				// The listener is checked here and again inside the task, since it may be cleared
				// in between.
				if (scanner.listener != null) {
					EsBluetoothScanner.handler.post(new DeviceFoundTask(this,
							device));
				}
			} else {
				Logger.info(EsBluetoothScanner.TAG3,
						"classic scaner find ble device: " + device.getName()
								+ ", address: " + device.getAddress());
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			if (scanner.listener != null) {
				EsBluetoothScanner.handler.post(new ScanFinishedTask(this));
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			if (scanner.listener != null) {
				EsBluetoothScanner.handler.post(new ScanStartedTask(this));
			}
		}
	}
}
