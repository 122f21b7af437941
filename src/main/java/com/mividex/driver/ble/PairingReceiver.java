/*
 * Sets a flag that it shares with its BleConnection, in response to a broadcast; it only ever sets
 * the flag to true and never clears it.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by BleConnection.connect for PAIRING_REQUEST. A request for this connection's device
 * shows that bonding has begun, which createBond and ConnectTask wait for through bonded.
 */
final class PairingReceiver extends BroadcastReceiver {
    final BleConnection connection;

    PairingReceiver(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Requests for other devices also arrive here, so the address is compared, ignoring case,
        // with the connection's own address; an intent without a device extra is ignored.
        if (device != null && device.getAddress().equalsIgnoreCase(connection.address)) {
            connection.bonded = true;
        }
    }
}
