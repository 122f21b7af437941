/*
 * Stand-in for the USB bus under Robolectric: bulk transfers on a connection to an attached
 * stand-in key (KeyUsbDevice) go to the key; other connections keep ShadowUsbDeviceConnection.
 */
package com.mividex.standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowKeyUsbDeviceConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        KeyUsbDevice key = KeyUsbDevice.of((UsbDevice) ReflectionHelpers.getField(realConnection, "mDevice"));
        // The timeout is ignored: an IN transfer with nothing to read fails at once with -1, where
        // Android would wait up to timeout ms first.
        return key == null ? super.bulkTransfer(endpoint, buffer, offset, length, timeout)
                : key.bulkTransfer(endpoint, buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
