/*
 * Turns scanner callbacks into a wake-up for the thread blocked in findDeviceByMediaId. A found
 * device is stored in element 0 of the shared array, and every waiter on that array is notified. A
 * scan stop notifies without storing a result. Timeouts and errors do not notify, which leaves the
 * waiter to its own wait timeout.
 */
package com.mividex.slotapi;

import com.mividex.support.Logger;

class DeviceWaitListener implements BluetoothScanner.ScanListener {
    final BluetoothScanner scanner;
    private final BluetoothDeviceInfo[] resultSlot;
    private final String query;

    DeviceWaitListener(BluetoothScanner scanner, BluetoothDeviceInfo[] resultSlot, String query) {
        this.scanner = scanner;
        this.resultSlot = resultSlot;
        this.query = query;
    }

    @Override
    public void onScanStop(BluetoothScanner scanner) {
        Logger.info(BluetoothScanner.TAG, "getDeviceInfoFromMediaId scanStop");
        synchronized (resultSlot) {
            try {
                resultSlot.notifyAll();
            } catch (Exception ex) {
                Logger.warn(BluetoothScanner.TAG, ex.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onScanError(BluetoothScanner scanner, int errorCode) {
    }

    @Override
    public void onDeviceFound(BluetoothScanner scanner, BluetoothDeviceInfo deviceInfo) {
        Logger.info(BluetoothScanner.TAG, "getDeviceInfoFromMediaId onDeviceScan:" + deviceInfo.name + "; param:" + query);
        // Written before the lock is taken. A later match overwrites an earlier one, and the
        // waiter reads whatever is there when it wakes.
        resultSlot[0] = deviceInfo;
        synchronized (resultSlot) {
            try {
                resultSlot.notifyAll();
            } catch (Exception ex) {
                Logger.warn(BluetoothScanner.TAG, ex.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onScanStart(BluetoothScanner scanner) {
        Logger.info(BluetoothScanner.TAG, "getDeviceInfoFromMediaId scanStart");
    }

    @Override
    public void onScanTimeout(BluetoothScanner scanner) {
        Logger.info(BluetoothScanner.TAG, "getDeviceInfoFromMediaId scan timeout");
    }
}
