/*
 * Watchdog that waits about 20000 + 1000 + connectTimeoutExtra milliseconds in 1 ms sleeps (for
 * example 21 s when the extra is 0). It then calls disconnectGatt unless disconnectedFlag was set
 * in the meantime.
 */
package com.mividex.driver.ble;

import com.mividex.driver.util.Logger;

final class CallbackTimeoutTask implements Runnable {
    final BleConnection connection;
    private final int timeoutMs;

    CallbackTimeoutTask(BleConnection connection) {
        this.connection = connection;
        this.timeoutMs = 20000;
    }

    @Override
    public final void run() {
        for (int i = 0; i < this.timeoutMs + 1000 + this.connection.connectTimeoutExtra; i++) {
            // Polled every millisecond, so a disconnect ends the watchdog quickly.
            if (this.connection.disconnectedFlag) {
                return;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!this.connection.disconnectedFlag) {
            Logger.info(BleConnection.TAG, "callback timeout");
            this.connection.disconnectGatt();
        }
    }
}
