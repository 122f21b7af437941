/*
 * Device discovery driven by broadcasts and a native support check instead of polling. The
 * constructor registers UsbEventReceiver, creates a UsbCommHelper and runs findDevice once.
 * findDevice picks the first attached device the helper calls supported, then either asks for
 * permission or opens it through the helper at once. connectionState becomes 1 when the helper
 * opens successfully, and UsbEventReceiver updates it on detach and permission results.
 */
package com.mividex.driver.usb.usbcomm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.mividex.driver.util.Logger;

import java.util.Iterator;

public class UsbDeviceFinder {

    static final String TAG = UsbDeviceFinder.class.getSimpleName();
    UsbDevice device;
    public UsbCommHelper helper;
    /**
     * 0 until a helper open succeeds; public so callers can read it.
     */
    public int connectionState = 0;
    private BroadcastReceiver usbReceiver = new UsbEventReceiver(this);
    UsbManager usbManager;
    private Context context;

    public UsbDeviceFinder(Context context1) {
        this.context = context1;
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("com.android.example.USB_PERMISSION");
        this.context.registerReceiver(usbReceiver, filter);
        this.helper = new UsbCommHelper();
        findDevice();
    }

    /**
     * Each candidate goes into helper.device before the support check. After an unsupported last
     * device, the helper still holds that device while this.device is null, and no permission
     * request or open happens.
     */
    public final void findDevice() {
        Iterator iterator = this.usbManager.getDeviceList().values().iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            device = (UsbDevice) iterator.next();
            UsbCommHelper helper = this.helper;
            if (null != device)
                helper.device = device;
            if (helper.isDeviceSupported()) {
                break;
            }
            device = null;
        } while (true);
        if (this.device != null) {
            Logger.debug(TAG, String.format("", device.getProductId()));
            boolean hasPermission = this.usbManager.hasPermission(this.device);
            if (!hasPermission) {
                String action = "com.android.example.USB_PERMISSION";
                Intent intent = new Intent(action);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                this.usbManager.requestPermission(this.device, pendingIntent);
            } else {
                // Opens helper.device, which is the device just chosen; a failed open leaves
                // connectionState unchanged.
                UsbDeviceConnection connection = this.usbManager.openDevice(this.helper.device);
                boolean res = helper.open(connection);
                if (res) {
                    this.connectionState = 1;
                }

            }
        }
    }
}
