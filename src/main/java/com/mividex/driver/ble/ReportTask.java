/*
 * Tells the data listener the connection is up, passing its handle and address.
 */
package com.mividex.driver.ble;

final class ReportTask implements Runnable {
    final BleConnection connection;

    ReportTask(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        this.connection.dataListener.onConnected(this.connection.connectionHandle, this.connection.address);
    }
}
