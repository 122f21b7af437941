/*
 * BleConnection.StatusListener that puts its BleSlotDevice into state 0 whenever the BLE link
 * closes and wakes anything waiting on connectionLock. In onDisconnected the parameter named
 * session is the BleComm and shadows the field, which is why the device is reached through
 * this.session.
 */
package com.mividex.slotapi;

import com.mividex.driver.ble.BleComm;
import com.mividex.driver.ble.BleConnection;
import com.mividex.support.Logger;

/**
 * BLE disconnection listener that updates the device session state
 * when a connection to a {@link BleSlotDevice} is terminated.
 *
 */
class LeDisconnectListener implements BleConnection.StatusListener {
    /**
     * The BLE session associated with this listener.
     * This field always references a {@link BleSlotDevice} instance.
     */
    final BleSlotDevice session;

    /**
     * Creates a new instance bound to the specified BLE slot device session.
     *
     * @param session the {@link BleSlotDevice} to be notified upon disconnection
     */
    LeDisconnectListener(BleSlotDevice session) {
        this.session = session;
    }

    /**
     * Invoked when the BLE connection is closed.
     *
     * @param session     the underlying {@link BleComm} instance
     *                    which reported the disconnection
     * @param address     the address of the disconnected BLE device
     * @param statusCode  the status code reported with the disconnection
     */
    @Override
    public void onDisconnected(BleComm session, String address, int statusCode) {
        Logger.info(BleSlotDevice.TAG, "disconnected");
        // Mark this device session as idle
        Logger.info(BleSlotDevice.TAG, "***~~~ le disconnect setState:0");
        // The address and status code are ignored: every disconnect reported here resets the
        // device, and a connect that is still waiting wakes to state 0.
        this.session.setState(0);
        this.session.connectionLock.notifyWaiters();
    }
}
