/*
 * Thin Java side of a native APDU channel. The caller sets the public device field; open stores a
 * UsbDeviceConnection and runs nativeInit; sendApdu forwards to native code; release clears device
 * and runs nativeRelease. The constructor registers the new object with UsbTransferBuffers. Every
 * public method is synchronized on the instance, so native calls made through them do not overlap.
 */
package com.mividex.driver.usb.usbcomm;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.mividex.driver.config.UsbTransferBuffers;

public class UsbCommHelper {
    private final String tag = "++UsbCommHelper++";
    private UsbDeviceConnection connection;
    public UsbDevice device;

    public UsbCommHelper() {
        Log.d(tag, "UsbCommHelper()");
        device = null;
        this.connection = null;
        UsbTransferBuffers.setUsbHelper(this);
    }

    /**
     * Returns false without calling native code when no connection was stored; open passes in
     * whatever openDevice returned, which may be null.
     */
    private synchronized boolean initialize() {
        boolean retValue = false;
        Log.d(tag, "init()");
        if (connection != null) {
            retValue = nativeInit();
        }
        return retValue;
    }

    private native boolean nativeInit();

    private native boolean nativeRelease();

    private native boolean nativeIsSupportedDevice();

    private native int nativeSendApdu(byte[] src, int length, byte[] dst, int[] dstLen);

    public final synchronized int sendApdu(byte[] src, int length, byte[] dst, int[] dstLen) {
        int rlt = nativeSendApdu(src, length, dst, dstLen);
        // A native result of -1 becomes -530573311, the same error code UsbTransport returns;
        // other values pass through unchanged.
        if (rlt == -1) {
            rlt = -530573311;
        }
        return rlt;
    }

    public final synchronized boolean isDeviceSupported() {
        if (device == null) {
            return false;
        } else {
            return nativeIsSupportedDevice();
        }
    }

    public final synchronized boolean open(UsbDeviceConnection usbDeviceConnection) {

        boolean res = false;
        Log.d(tag, "init(*)");
        if (device == null) {
            res = false;
        } else {
            this.connection = usbDeviceConnection;
            res = this.initialize();
        }
        return res;
    }

    public final synchronized boolean release() {
        boolean res = true;
        Log.d(tag, "relese()");
        if (device != null) {
            device = null;
            res = nativeRelease();
        }
        return res;
    }
}
