package com.mividex.slotapi;

import com.mividex.support.Logger;

/**
 * Runs off the caller's thread. It only probes connect and logs the result.
 */
class ConnectTask implements Runnable {
	final BaseDevice device;

	ConnectTask(BaseDevice connectDevice) {
		device = connectDevice;
	}

	@Override
	public void run() {
		boolean result = device.connect();
		Logger.info(device.TAG4, result?"connected":"disconnected");
	}
}
