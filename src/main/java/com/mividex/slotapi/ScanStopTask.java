/*
 * The Runnable that scheduleScanStop posts; when it fires, it runs the scanner's onScanTimeout on
 * the main thread.
 */
package com.mividex.slotapi;

class ScanStopTask implements Runnable {
    final BluetoothScanner scanner;

    ScanStopTask(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        scanner.onScanTimeout();
    }
}
