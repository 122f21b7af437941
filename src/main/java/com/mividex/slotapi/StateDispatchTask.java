/*
 * Reads the adapter state when it runs, using STATE_OFF if no adapter is set, and passes it to
 * dispatchBluetoothState; enableBluetooth and LifecycleCallbacks schedule it.
 */
package com.mividex.slotapi;

class StateDispatchTask implements Runnable {
    final BluetoothScanner scanner;

    StateDispatchTask(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        final int currentState = BluetoothScanner.adapter == null ? BluetoothScanner.STATE_OFF : BluetoothScanner.adapter.getState();
        scanner.dispatchBluetoothState(currentState);
    }
}
