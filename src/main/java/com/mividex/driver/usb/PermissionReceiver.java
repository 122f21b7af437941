/*
 * Handles the permission result broadcast that UsbTransport.requestPermission asks for. It opens
 * the transport's connection when access was granted and the intent carries a device; a denial is
 * only logged.
 */
package com.mividex.driver.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.mividex.driver.util.Logger;

final class PermissionReceiver extends BroadcastReceiver {
    final UsbTransport transport;

    PermissionReceiver(UsbTransport transport) {
        this.transport = transport;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.android.example.USB_PERMISSION".equals(action)) {
            // This locks only this receiver, not the transport; openConnection takes the
            // transport's own lock.
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra("device");
                if (intent.getBooleanExtra("permission", false)) {
                    if (device != null) {
                        transport.openConnection();
                    }
                } else {
                    Logger.debug("permission denied for device " + device);
                }
            }
        }

    }
}
