/*
 * Runs the connection's checkConnection once, so it can be posted or scheduled as a Runnable.
 */
package com.mividex.driver.ble;

final class RetryTask implements Runnable {
    final BleConnection connection;

    RetryTask(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        this.connection.checkConnection();
    }
}
