/*
 * Receives the adapter's discovery broadcasts for one ClassicBluetoothApi and checks each against
 * that object's scanListener.
 */
package com.mividex.driver.apdu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DiscoveryReceiver extends BroadcastReceiver
{
    final ClassicBluetoothApi api;

    DiscoveryReceiver(ClassicBluetoothApi api) {

        this.api = api;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Intents without an action are ignored.
        if (action == null) {
            return;
        }

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device =
                    (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only named devices that are not already bonded (bond state 12) pass, and only while
            // a scan listener is set.
            if ((device != null) && (device.getName() != null) &&
                    (device.getBondState() != 12) && (api.scanListener != null)) {
                BrowserHost listener = api.scanListener;
                device.getName();
                device.getAddress();
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            if (api.scanListener != null) {
                BrowserHost listener = api.scanListener;
            }
        } else if ((BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) &&
                (api.scanListener != null)) {
            BrowserHost listener = api.scanListener;
            // When discovery starts, bonded devices are listed through listBondedDevices, since
            // the found-device branch skips them.
            api.listBondedDevices();
        }
    }
}
