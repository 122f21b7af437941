/*
 * Posted by dispatchBluetoothState to hand an adapter state to the current listener's onScanError,
 * and skips delivery if no listener is set when it runs.
 */
package com.mividex.slotapi;

class StateChangeTask implements Runnable {
    final BluetoothScanner scanner;
    private final int state;

    StateChangeTask(BluetoothScanner scanner, int state) {
        this.scanner = scanner;
        this.state = state;
    }

    @Override
    public void run() {
        if (scanner.listener != null) {
            scanner.listener.onScanError(scanner, state);
        }
    }
}
