/*
 * Tears down and rebuilds the GATT link. When reconnectCount is 4, the bond is removed first. The
 * cache is then refreshed, the client closed and cleared, and connectWithTimeout starts a new
 * connection, followed by afterReconnect.
 */
package com.mividex.driver.ble;

import com.mividex.driver.util.Logger;

final class ReconnectTask implements Runnable {
    final BleConnection connection;

    ReconnectTask(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        if (this.connection.reconnectCount == 4) {
            this.connection.removeBond(this.connection.address);
            Logger.info(BleConnection.TAG, "last reconnection, remove bond and reconnect again");
        }
        BleConnection.refreshGatt(this.connection.gatt);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The 100 ms and 400 ms pauses space out the refresh, close and new connect, and gatt is
        // set to null only after close.
        this.connection.closeGatt();
        try {
            Thread.sleep(400);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        this.connection.gatt = null;
        Logger.info(BleConnection.TAG, "reconnect");
        this.connection.connectWithTimeout(this.connection.address, this.connection.connectTimeout);
        this.connection.afterReconnect();
    }
}
