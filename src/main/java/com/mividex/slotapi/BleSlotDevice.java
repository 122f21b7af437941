/*
 * Drives a BLE device session. Construction starts a thread that applies BLE settings. connect
 * asks BleDeviceManager to connect, passing listeners that fill in bleComm, and then blocks on
 * connectionLock. transmit goes through BleCommHelper, which the connect listener points at the
 * new BleComm. The accessors return 0 or null until bleComm is set.
 */
package com.mividex.slotapi;

import com.mividex.driver.ble.BleComm;
import com.mividex.driver.ble.BleCommHelper;
import com.mividex.driver.ble.BleDeviceManager;
import com.mividex.support.LibraryLoader;
import com.mividex.support.Logger;

class BleSlotDevice extends BaseSession {

    BleComm bleComm = null;
    /**
     * connect waits on this while holding the instance monitor, so transmit and disconnect, which
     * are also synchronized, wait until the lock is released.
     */
    final BlockingWaiter connectionLock = new BlockingWaiter();

    public BleSlotDevice(BluetoothDeviceInfo deviceInfo) {
        super(deviceInfo);

        startInitThread();
    }

    private void startInitThread() {
        new Thread(new BleInitTask(this)).start();
    }

    @Override
    public synchronized int transmit(byte[] message, int messageSize, byte[] response, int[] responseSize) {
        return BleCommHelper.exchange(message, messageSize, response, responseSize);
    }

    @Override
    public synchronized boolean connect() {
        boolean result = false;
        super.connect();

        Logger.info(this.getClass().getSimpleName(), "** le connect start, address: " + getDeviceInfo().address);

        // A null address ends the attempt at once, with state 0 and a false result.
        if (getDeviceInfo().address == null) {
            Logger.info(TAG, "** le connect fail for empty address");
            setState(0);
        } else {
            Logger.info(TAG, "***~~~ le conncting setState:1");
            setState(1);

            // If the manager rejects the request, no wait happens and the result comes straight
            // from the state check below.
            if (BleDeviceManager.getInstance(LibraryLoader.getContext())
                    .connect(getDeviceInfo().getAddress(), new BleConnectListener(this),
                            new LeDisconnectListener(this))) {
                Logger.info(TAG, "connectionLock.lock()");
                connectionLock.await();
            }

            Logger.info(TAG, "connection will return");

            // Only state 2 counts as success; state 1 set above, or any other value, returns
            // false.
            if (getState() == 2) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Leaves state unchanged, and does nothing before a connection has set bleComm.
     */
    @Override
    public synchronized void disconnect() {
        if (bleComm != null) {
            Logger.info(TAG, "mBleComm.Disconnect()");
            bleComm.disconnect();
        }
    }

    public int getSignal() {
        return bleComm != null ? bleComm.getSignal() : 0;
    }

    @Override
    protected int getCommunicatorType() {
        return 16;
    }

    /**
     * Returns the BleComm bond status widened to int, or 0 before bleComm is set.
     */
    protected int getConnectionTime() {
        return bleComm != null ? (int) bleComm.getBondStatus() : 0;
    }

    public String saveAuthData() {
        return bleComm != null ? bleComm.saveAuthData() : null;
    }

    public String removeBond() {
        return bleComm != null ? bleComm.removeBond() : null;
    }

    static final String TAG = BleSlotDevice.class.getSimpleName();
}
