/*
 * Timer job that sends an RSSI read as a heartbeat, unless a send is already marked in progress,
 * and logs the result.
 */
package com.mividex.driver.ble;

import com.mividex.driver.util.Logger;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
    final BleConnection connection;

    HeartbeatTask(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        if (!this.connection.sending) {
            // heartbeatSending is true only while readRssi runs.
            this.connection.heartbeatSending = true;
            boolean ret = this.connection.readRssi();
            Logger.info(BleConnection.TAG, "send heart test apdu: " + ret);
            this.connection.heartbeatSending = false;
        }
    }
}
