/*
 * Stand-in for the Bluetooth stack's RFCOMM link to a classic Bluetooth device: the insecure
 * socket is the same link as the secure one (ShadowBluetoothDevice's socket), whose other end a
 * stand-in key serves through KeySppLink.answerAt. The rest is ShadowBluetoothDevice's.
 */
package com.mividex.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Insecure here means the same socket as the secure call; on Android the insecure socket skips
 * authentication and encryption.
 */
@Implements(BluetoothDevice.class)
public class ShadowKeyBluetoothDevice extends ShadowBluetoothDevice {
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
