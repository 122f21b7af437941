/*
 * Exposes a USB device through UsbDeviceFinder. Connection state is read from the finder's
 * connectionState field, where 1 means connected, and APDUs go through its helper. connect opens
 * nothing; it only reports whether the finder is already connected.
 */
package com.mividex.slotapi;

import com.mividex.driver.usb.usbcomm.UsbDeviceFinder;
import com.mividex.support.LibraryLoader;

class UsbSlotDevice extends BaseDevice {

    private UsbDeviceFinder usbComm = null;

    public UsbSlotDevice() {
        super();
        usbComm = new UsbDeviceFinder(LibraryLoader.getContext());
    }

    @Override
    protected int getCommunicatorType() {
        return 4;
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public int getId() {
        return hashCode();
    }

    @Override
    public boolean isConnected2() {
        return usbComm.connectionState == 1;
    }

    @Override
    public boolean connect() {
        return usbComm.connectionState == 1;
    }

    /**
     * Only notifies listeners; the USB link itself stays as the finder holds it.
     */
    @Override
    public void disconnect() {
        notifyDisconnected();
    }

    @Override
    public int transmit(byte[] data, int ccidLength, byte[] result, int[] outLength) {
        if ((usbComm != null) && (usbComm.helper != null)) {
            return usbComm.helper.sendApdu(data, ccidLength, result, outLength);
        } else {
            // Returned when the finder or its helper is missing, so callers get this fixed code
            // instead of an exception.
            return -530573311;
        }
    }

}
