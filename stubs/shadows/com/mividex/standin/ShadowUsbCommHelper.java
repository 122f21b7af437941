/*
 * Stand-in for the USB part of the native driver library (libslotapi), which can't be had: Java
 * bodies for the natives of UsbCommHelper. A supported device is one of vendor 7848; init claims
 * its interface; an APDU goes out as one bulk message (10-byte header, type 6F, length
 * little-endian, sequence number) on the bulk OUT endpoint, and the answer (type 80) is read from
 * bulk IN. -1 on any failure, as the native returns.
 */
package com.mividex.standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.mividex.driver.usb.usbcomm.UsbCommHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbCommHelper.class)
public class ShadowUsbCommHelper {
    @RealObject
    private UsbCommHelper helper;
    private byte sequence;

    private UsbDeviceConnection connection() {
        return ReflectionHelpers.getField(helper, "connection");
    }

    @Implementation
    protected boolean nativeInit() {
        return helper.device != null && connection().claimInterface(helper.device.getInterface(0), true);
    }

    @Implementation
    protected boolean nativeRelease() {
        return true;
    }

    @Implementation
    protected boolean nativeIsSupportedDevice() {
        return helper.device.getVendorId() == KeyUsbDevice.VENDOR_ID;
    }

    @Implementation
    protected int nativeSendApdu(byte[] src, int length, byte[] dst, int[] dstLen) {
        UsbDeviceConnection connection = connection();
        if (connection == null || helper.device == null) {
            return -1;
        }
        UsbInterface usbInterface = helper.device.getInterface(0);
        UsbEndpoint out = null;
        UsbEndpoint in = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint e = usbInterface.getEndpoint(i);
            if (e.getType() == 2 && e.getDirection() == 0) {
                out = e;
            } else if (e.getType() == 2) {
                in = e;
            }
        }
        byte[] message = KeyUsbDevice.message(0x6F, sequence++, src, length);
        if (out == null || in == null || connection.bulkTransfer(out, message, message.length, 2000) != message.length) {
            return -1;
        }
        byte[] answer = new byte[10 + dst.length];
        int n = connection.bulkTransfer(in, answer, answer.length, 5000);
        if (n < 10 || (answer[0] & 0xFF) != 0x80 || answer[6] != message[6] || n - 10 > dstLen[0]) {
            return -1;
        }
        System.arraycopy(answer, 10, dst, 0, n - 10);
        dstLen[0] = n - 10;
        return 0;
    }
}
