/*
 * Last step of a scan result: runs on EsBleScanner.handler and passes the parsed device info to
 * the scanner's listener, reaching the scanner through the ScanResultTask and its LeScanListener.
 */
package com.mividex.slotapi;

/**
 * Notifier for delivering a parsed BLE scan result to the scanner listener.
 * <p>
 * This class is created by {@link ScanResultTask} and posted to
 * {@link EsBleScanner#handler}. It forwards the {@link BluetoothDeviceInfo}
 * to the scanner listener if one is currently registered.
 * </p>
 *
 */
class ScanResultNotifier implements Runnable {

    /**
     * Reference to the task that produced this notifier. Provides access to the scanner
     * and its listener for final delivery.
     */
    final ScanResultTask task;

    /**
     * The parsed BLE device information generated from the raw advertisement.
     */
    private final BluetoothDeviceInfo info;

    /**
     * Creates a new notifier for the given scan task and device info.
     *
     * @param task the worker task that processed the advertisement
     * @param info the decoded BLE advertisement converted into {@link BluetoothDeviceInfo}
     */
    ScanResultNotifier(ScanResultTask task, BluetoothDeviceInfo info) {
        this.task = task;
        this.info = info;
    }

    /**
     * Delivers the final BLE scan result.
     * <p>
     * If a listener is currently attached to the scanner, its {@code onDeviceFound}
     * callback is invoked with the parsed device information.
     * </p>
     */
    @Override
    public void run() {
        // The listener is read again at delivery time, so a listener removed after the
        // advertisement was queued gets no call and the result is dropped.
        if (task.listener.scanner.listener != null) {
            task.listener.scanner.listener.onDeviceFound(task.listener.scanner, info);
        }
    }
}
