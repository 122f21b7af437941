/*
 * When the connector's state equals 2, disconnects its device and dispatches an Event built from 0
 * and the device's id. Any other state does nothing.
 */
package com.mividex.slotapi;

class StateNotifyTask2 implements Runnable {
    final AudioConnector device;

    StateNotifyTask2(AudioConnector device) {
        this.device = device;
    }

    @Override
    public void run() {
        if (device.state == 2) {
            device.device.disconnect();
            device.dispatchEvent(new Event(0, device.device.getId()));
        }
    }
}
