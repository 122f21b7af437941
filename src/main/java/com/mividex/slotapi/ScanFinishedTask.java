/*
 * Runnable posted when discovery finishes; it tells the scanner's listener, if still set when it
 * runs, that scanning stopped.
 */
package com.mividex.slotapi;

class ScanFinishedTask implements Runnable {
	final ScanReceiver rcv;

	ScanFinishedTask(ScanReceiver scanReceiver) {
		rcv = scanReceiver;
	}

	@Override
	public void run() {
		if (rcv.scanner.listener != null) {
			rcv.scanner.listener.onScanStop(rcv.scanner);
		}
	}
}
