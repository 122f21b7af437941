/*
 * Stand-in for the air between the app and a BLE peripheral: a characteristic the app writes on a
 * GATT that a stand-in key (KeyBlePeripheral) serves also reaches the key. Everything else is
 * ShadowBluetoothGatt's.
 */
package com.mividex.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import static org.robolectric.Shadows.shadowOf;

@Implements(BluetoothGatt.class)
public class ShadowKeyBluetoothGatt extends ShadowBluetoothGatt {
    private KeyBlePeripheral peripheral;

    static void attach(BluetoothGatt gatt, KeyBlePeripheral peripheral) {
        ((ShadowKeyBluetoothGatt) shadowOf(gatt)).peripheral = peripheral;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The key gets the write synchronously, before this returns; on a device it reaches the
        // peripheral afterwards, over the air.
        boolean written = super.writeCharacteristic(characteristic);
        if (written && peripheral != null) {
            peripheral.onWrite(characteristic);
        }
        return written;
    }
}
