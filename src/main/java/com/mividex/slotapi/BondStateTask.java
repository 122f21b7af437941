/*
 * Runnable that BaseSession.connect posts to mainHandler; when run, it finds the session's device
 * by address on the default adapter and logs its current bond state.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.mividex.support.Logger;

/**
 * Task that logs the bond state of the session's Bluetooth device.
 *
 */
class BondStateTask implements Runnable {
    /**
     * Reference to the {@link BaseSession} whose Bluetooth device
     * Bond State will be logged.
     */
    final BaseSession session;

    /**
     * Creates a new {@code BondStateTask} for the given session.
     *
     * @param session The session whose device bond state is logged.
     */
    BondStateTask(BaseSession session) {
        this.session = session;
    }

    /**
     * Retrieves the Bluetooth device from the default adapter
     * and logs its current bond state.
     */
    @Override
    public void run() {
        // The address is read when the task runs, not when it is created.
        BluetoothDevice btDevice =   BluetoothAdapter.getDefaultAdapter().getRemoteDevice(session.deviceInfo.address);
        Logger.info(BaseSession.TAG6,"BluetoothAdapter getBondState(): "+   btDevice.getBondState());
    }
}
