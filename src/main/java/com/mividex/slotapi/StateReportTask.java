/*
 * Runs a connection attempt for an AudioConnector. It dispatches event 1 and calls
 * device.connect() on the running thread. It then dispatches event 2 on success, or event 4
 * carrying -530574079, which is ERROR_E0601501 in BluetoothException.ErrorCodes.
 */
package com.mividex.slotapi;

class StateReportTask implements Runnable {
    final AudioConnector listener;

    StateReportTask(AudioConnector listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.dispatchEvent(new Event(1, listener.device.getId()));
        if(listener.device.connect()) {
            listener.dispatchEvent(new Event(2, listener.device.getId()));
        } else {
            listener.dispatchEvent(new Event(4, listener.device.getId(), -530574079));
        }
    }
}
