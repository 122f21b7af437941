/*
 * Stand-in for the Bluetooth stack's side of a listening RFCOMM server socket: it lets a stand-in
 * key find the server socket the app waits in accept() on, to connect to it. The rest is
 * ShadowBluetoothServerSocket's.
 */
package com.mividex.standin;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.IOException;

@Implements(BluetoothServerSocket.class)
public class ShadowKeyServerSocket extends ShadowBluetoothServerSocket {
    private static BluetoothServerSocket listening;
    @RealObject
    private BluetoothServerSocket realSocket;

    @Implementation
    @Override
    protected BluetoothSocket accept(int timeout) throws IOException {
        synchronized (ShadowKeyServerSocket.class) {
            listening = realSocket;
            ShadowKeyServerSocket.class.notifyAll();
        }
        return super.accept(timeout);
    }

    static synchronized BluetoothServerSocket awaitListening(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (listening == null && System.currentTimeMillis() < end) {
            ShadowKeyServerSocket.class.wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return listening;
    }

    @Resetter
    public static synchronized void reset() {
        listening = null;
    }
}
