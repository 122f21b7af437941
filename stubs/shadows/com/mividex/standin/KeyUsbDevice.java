/*
 * Stand-in for the hardware key on the USB port: a UsbDevice (vendor 7848, one interface with a
 * bulk OUT and a bulk IN endpoint) that ShadowUsbManager lists, with permission granted, and the
 * key's side of the bulk messages. A host message is a 10-byte header (type 6F, payload length
 * 4 bytes little-endian, slot, sequence, 3 more bytes) and the command APDU; the key answers with
 * type 80, the answer's length, the same sequence number, status 0 and the answer. An empty
 * payload gets an empty answer. An IN transfer with nothing to send times out (-1).
 */
package com.mividex.standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class KeyUsbDevice {
    public static final int VENDOR_ID = 7848;
    private static final Map<String, KeyUsbDevice> ATTACHED = new HashMap<>();

    private final StandInKey key;
    private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
    private byte[] toHost;

    private KeyUsbDevice(StandInKey key) {
        this.key = key;
    }

    public static void attach(Context context, StandInKey key) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "key", 0x0B, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, 2, 512, 0), new UsbEndpoint(0x81, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "key", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, 0x0001, 0, 0, 0, "Stand-in",
                "Key", "1.0", new UsbConfiguration[]{configuration}, key.serialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return key.serialNumber;
                    }
                });
        KeyUsbDevice attached = new KeyUsbDevice(key);
        synchronized (ATTACHED) {
            ATTACHED.clear();
            ATTACHED.put(device.getDeviceName(), attached);
        }
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    static KeyUsbDevice of(UsbDevice device) {
        synchronized (ATTACHED) {
            return device == null ? null : ATTACHED.get(device.getDeviceName());
        }
    }

    /** A bulk message: type, payload length (4 bytes, little-endian), sequence at byte 6, payload from byte 10. */
    static byte[] message(int type, byte sequence, byte[] payload, int length) {
        byte[] m = new byte[10 + length];
        m[0] = (byte) type;
        for (int i = 0; i < 4; i++) {
            m[1 + i] = (byte) (length >> 8 * i);
        }
        m[6] = sequence;
        System.arraycopy(payload, 0, m, 10, length);
        return m;
    }

    synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (endpoint.getDirection() == 0) {
            fromHost.write(buffer, offset, length);
            byte[] m = fromHost.toByteArray();
            int n = m.length < 10 ? -1 : (m[1] & 0xFF) | (m[2] & 0xFF) << 8 | (m[3] & 0xFF) << 16 | (m[4] & 0xFF) << 24;
            if (n >= 0 && m.length >= 10 + n) {
                fromHost.reset();
                byte[] answer = n == 0 ? new byte[0] : key.transmit(Arrays.copyOfRange(m, 10, 10 + n));
                toHost = message(0x80, m[6], answer, answer.length);
            }
            return length;
        }
        if (toHost == null) {
            return -1;
        }
        int n = Math.min(length, toHost.length);
        System.arraycopy(toHost, 0, buffer, offset, n);
        toHost = null;
        return n;
    }
}
