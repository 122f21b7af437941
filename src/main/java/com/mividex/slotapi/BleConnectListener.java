/*
 * Receives BleDeviceManager's connection result and stores the BleComm on the device. It registers
 * that BleComm with BleCommHelper, which BleSlotDevice.transmit goes through, logs the bond
 * status, and then runs LeAuthRunnable on a new thread.
 */
package com.mividex.slotapi;

import com.mividex.driver.ble.BleComm;
import com.mividex.driver.ble.BleCommHelper;
import com.mividex.driver.ble.BleConnection;
import com.mividex.support.Logger;

class BleConnectListener implements BleConnection.ConnectListener {

    final BleSlotDevice device;

    BleConnectListener(BleSlotDevice device) {
        super();

        this.device = device;
    }

    @Override
    public void onConnected(BleComm bleComm, String authentication) {
        Logger.info(BleSlotDevice.TAG, "connected");
        device.bleComm = bleComm;

        byte status = device.bleComm.getBondStatus();

        Logger.info(BleSlotDevice.TAG, "GetPairingOperation() bond status: " + status);

        BleCommHelper.setComm(bleComm);

        new Thread(new LeAuthRunnable(this)).start();
    }
}
