/*
 * Finishes a BLE connection on a worker thread by running BleSlotDevice's checkAuthentication and
 * publishing the outcome through connectionLock: state 2 for success, or state 0 followed by a
 * disconnect for failure. The field named session holds the BleConnectListener, and its device is
 * the one being authenticated.
 */
package com.mividex.slotapi;

import com.mividex.support.Logger;

/**
 * Runnable implementation responsible for completing the BLE authentication flow.
 * <p>
 * It invokes {@link BleSlotDevice#checkAuthentication()} on the device of the bound
 * listener and updates the device state according to the result.
 * </p>
 *
 */
class LeAuthRunnable implements Runnable {
    /**
     * Reference to the connect listener whose device is being authenticated.
     */
    final BleConnectListener session;

    /**
     * Creates an {@code LeAuthRunnable} bound to the given BLE connect listener.
     *
     * @param session the BLE connect listener whose device is authenticated
     */
    LeAuthRunnable(BleConnectListener session) {
        this.session = session;
    }

    /**
     * Runs the authentication routine for the associated BLE device.
     * <p>
     *     Invokes {@link BleSlotDevice#checkAuthentication()} on the bound device.
     *     If authentication succeeds, sets the device state to {@code 2} and
     *     signals waiters via {@link BleSlotDevice#connectionLock}.
     * </p>
     * If authentication fails, sets the device state to {@code 0},
     *  signals waiters via {@link BleSlotDevice#connectionLock}, and initiates a
     *  disconnect from the BLE slot device.
     *
     * @see BleSlotDevice#checkAuthentication()
     */
    @Override
    public void run() {
        // The state is set before notifyWaiters, so a caller waiting on connectionLock reads the
        // final value when it wakes.
        if (session.device.checkAuthentication()) {
            Logger.info(BleSlotDevice.TAG, "***~~~ le connect auth success setState:2");
            session.device.setState(2);
            session.device.connectionLock.notifyWaiters();
        } else {
            Logger.info(BleSlotDevice.TAG, "***~~~ le connct auth fail setState:0");
            session.device.setState(0);
            session.device.connectionLock.notifyWaiters();
            // The disconnect is issued only after the waiters have been woken with state 0.
            session.device.disconnect();
        }
    }
}
