/*
 * Periodic USB presence check that runs on the transport's poll thread. It scans the system device
 * list for a device with vendor ID 7848 and moves UsbTransport.state between 0 and 1. On a 0-to-1
 * change it stores the device and asks for permission; on a 1-to-0 change it closes the transport.
 * Each run posts itself again one second later, but only while usbManager is set, so with no
 * manager polling stops.
 */
package com.mividex.driver.usb;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class DevicePollTask implements Runnable {
    final UsbTransport transport;

    DevicePollTask(UsbTransport usbManager) {
        this.transport = usbManager;
    }

    @Override
    public final void run() {
        if (this.transport.usbManager != null) {
            HashMap deviceList = this.transport.usbManager.getDeviceList();
            Iterator deviceIterator = deviceList.entrySet().iterator();

            UsbDevice device;
            // The loop ends in one of two ways: it finds a matching device and falls through below
            // with device set, or it runs out of entries and handles the device-absent case there.
            do {
                if (!deviceIterator.hasNext()) {
                    if (this.transport.state == 1) {
                        this.transport.state = 0;
                        this.transport.close();
                    }

                    this.transport.pollHandler.postDelayed(this.transport.pollTask, 1000L);
                    return;
                }

                Map.Entry entry = (Map.Entry) deviceIterator.next();
                device = (UsbDevice) entry.getValue();
                device.getProductId();
            } while (device.getVendorId() != 7848);

            if (this.transport.state == 0) {
                this.transport.state = 1;
                this.transport.device = device;
                this.transport.requestPermission();
            }

            this.transport.pollHandler.postDelayed(this.transport.pollTask, 1000L);
        }
    }
}
