/*
 * Runnable posted when discovery starts; it tells the scanner's listener, if still set when it
 * runs, that scanning began.
 */
package com.mividex.slotapi;

class ScanStartedTask implements Runnable {
	final ScanReceiver rcv;

	ScanStartedTask(ScanReceiver scanReceiver) {
		rcv = scanReceiver;
	}

	@Override
	public void run() {
		if (rcv.scanner.listener != null) {
			rcv.scanner.listener.onScanStart(rcv.scanner);
		}
	}
}
