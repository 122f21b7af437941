/*
 * Handles the three broadcasts UsbDeviceFinder registers for and keeps its connectionState in
 * step. A detach releases the helper only when the detached device's vendor and product IDs match
 * the helper's device. An attach runs findDevice again. A permission result opens the helper's
 * device if access was granted.
 */
package com.mividex.driver.usb.usbcomm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.mividex.driver.util.Logger;

final class UsbEventReceiver extends BroadcastReceiver {
    final UsbDeviceFinder manager;

    UsbEventReceiver(UsbDeviceFinder usbManager) {
        this.manager = usbManager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
            UsbDevice device = intent.getParcelableExtra("device");
            if (device != null) {
                UsbCommHelper helper = manager.helper;
                Log.d("++UsbCommHelper++", "relese(device)");
                boolean res = false;
                // Devices match by vendor and product ID rather than identity, so a different unit
                // with the same IDs also releases the helper.
                if (device != null && helper.device != null) {
                    if (device.getVendorId() == helper.device.getVendorId() && device.getProductId() == helper.device.getProductId()) {
                        res = helper.release();
                    }
                }

                // connectionState is reset only when nativeRelease reports success.
                if (res) {
                    manager.connectionState = 0;
                    Logger.debug(UsbDeviceFinder.TAG, "Usb Device Dettached!");
                }
            }
        } else {
            if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                // The attached device is stored here, but findDevice rescans the whole list and
                // overwrites manager.device with its own pick.
                manager.device = intent.getParcelableExtra("device");
                if (manager.device != null) {
                    manager.findDevice();
                }
                Logger.debug(UsbDeviceFinder.TAG, "Usb Device Attached!");
            } else if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    // Opens helper.device, set by the last findDevice scan, not the device in the
                    // intent. A denial or a failed open sets state 0, and the log line below runs
                    // in both cases.
                    if (intent.getBooleanExtra("permission", false)) {
                        UsbDeviceConnection connection = manager.usbManager.openDevice(manager.helper.device);
                        boolean rst = manager.helper.open(connection);
                        if (rst) {
                            manager.connectionState = 1;
                        } else {
                            manager.connectionState = 0;
                        }
                    } else {
                        manager.connectionState = 0;
                    }
                    Logger.debug(UsbDeviceFinder.TAG, "Usb Device Granted!");
                }
            }
        }
    }
}
