/*
 * Reports a disconnect to the status listener, passing the connection's handle, its address and a
 * fixed code.
 */
package com.mividex.driver.ble;

final class NotifyTask implements Runnable {
    final BleConnection connection;

    NotifyTask(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        this.connection.statusListener.onDisconnected(this.connection.connectionHandle, this.connection.address, -530573568);
    }
}
