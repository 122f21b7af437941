/*
 * Worker-thread step between LeScanListener and ScanResultNotifier: it filters repeat sightings,
 * parses the advertisement into BluetoothDeviceInfo and posts the result to the scanner's handler.
 * discoveredDevices is shared with the scanner, and every access here locks on the map itself.
 * Only its keys matter, since each BluetoothDevice maps to null, so the map works as the set of
 * devices seen so far. Nothing in this task touches the listener; ScanResultNotifier checks it on
 * delivery.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothDevice;

/**
 * Task responsible for processing a single BLE scan result.
 * <p>
 * This runnable is created by {@link LeScanListener} and executed on the
 * scanner's executor. It performs:
 * <ul>
 *     <li>Duplicate detection (if scanner does not allow duplicates)</li>
 *     <li>Conversion of the raw advertisement to a {@link BluetoothDeviceInfo}</li>
 *     <li>Delivering the result via {@link ScanResultNotifier}</li>
 * </ul>
 * </p>
 *

 * @see EsBleScanner
 */
class ScanResultTask implements Runnable {

    /**
     * Reference to the owning LE scan callback wrapper.
     * Provides access to the scanner instance and its public APIs.
     */
    final LeScanListener listener;

    /**
     * The Bluetooth device that was discovered during the scan.
     */
    private final BluetoothDevice device;

    /**
     * The RSSI (Received Signal Strength Indicator) of the advertisement, in dBm.
     */
    private final int rssi;

    /**
     * Raw BLE advertisement payload used to build the {@link BluetoothDeviceInfo}.
     */
    private final byte[] scanRecord;

    /**
     * Creates a new task for processing a single BLE scan result.
     *
     * @param listener   the callback wrapper that received the advertisement
     * @param device     the discovered Bluetooth device
     * @param rssi       the received RSSI in dBm
     * @param scanRecord the raw advertisement payload
     */
    ScanResultTask(LeScanListener listener, BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.listener = listener;
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    /**
     * Executes the scan-result processing logic.
     * <p>
     * If duplicates are not allowed and the device was previously discovered,
     * nothing is done. Otherwise, the device is added to the discovered
     * list, the advertisement is decoded into {@link BluetoothDeviceInfo},
     * and the result is posted to the scanner's handler.
     * </p>
     */
    @Override
    public void run() {
        boolean alreadyDisCoverDevice;
        synchronized (listener.scanner.discoveredDevices) {
            alreadyDisCoverDevice = listener.scanner.discoveredDevices.containsKey(device);
        }
        // With allowDuplicates, every advertisement is reported. Otherwise only the first from
        // each device is reported: three advertisements from one device give one onDeviceFound.
        if (listener.scanner.allowDuplicates || !alreadyDisCoverDevice) {
            synchronized (listener.scanner.discoveredDevices) {
                // The put also runs when duplicates are allowed, so the map still records every
                // device seen, for use if duplicates are later turned off.
                listener.scanner.discoveredDevices.put(device, null);
            }
            // Parsing runs here on the executor thread. Delivery is posted to the handler, so
            // onDeviceFound runs on the handler's thread.
            BluetoothDeviceInfo ess = BluetoothDeviceInfo.fromAdvertisement(device, rssi, scanRecord);
            EsBleScanner.handler.post(new ScanResultNotifier(this, ess));
        }
    }
}
