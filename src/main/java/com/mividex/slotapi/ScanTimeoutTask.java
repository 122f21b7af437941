/*
 * Delivers onScanTimeout to whichever listener the scanner holds when the task runs, passing the
 * second scanner as the callback argument; BluetoothScanner passes itself for both.
 */
package com.mividex.slotapi;

class ScanTimeoutTask implements Runnable {
    final BluetoothScanner scanner;
    private final BluetoothScanner listener;

    ScanTimeoutTask(BluetoothScanner scanner, BluetoothScanner listener) {
        this.scanner = scanner;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (scanner.listener != null) {
            scanner.listener.onScanTimeout(listener);
        }
    }
}
