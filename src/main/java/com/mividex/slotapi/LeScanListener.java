/*
 * Receives LE scan callbacks from BluetoothAdapter and hands each usable advertisement to the
 * scanner's executor as a ScanResultTask. Duplicate checks, parsing and delivery therefore happen
 * off the Bluetooth callback thread, and ScanResultTask reaches the scanner back through this
 * listener.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * BLE scan callback that forwards discovered devices to {@link ScanResultTask}
 * for asynchronous processing by the {@link EsBleScanner}.
 *
 */
class LeScanListener implements BluetoothAdapter.LeScanCallback
{

    /**
     * Reference to the BLE scanner that owns this listener.
     * Used to access scan control and callback notification mechanisms.
     */
    final EsBleScanner scanner;

    /**
     * Creates a listener bound to the specified BLE scanner.
     *
     * @param scanner the {@link EsBleScanner} that manages BLE scanning
     */
    LeScanListener(EsBleScanner scanner)
    {
        this.scanner = scanner;
    }

    /**
     * Invoked when a BLE advertisement is received during scanning.
     * <p>
     * This method ignores advertisements with a null scan record and delegates
     * processing to {@link ScanResultTask} for asynchronous handling, as long as
     * a listener is registered and the scanner's executor is not shut down.
     * </p>
     *
     * @param device     the {@link BluetoothDevice} that was discovered
     * @param rssi       the received signal strength indicator (RSSI) in dBm
     * @param scanRecord the raw BLE advertisement payload for parsing manufacturer,
     *                   service UUIDs, etc.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Results are dropped when no listener is registered, when the executor is shut down, or
        // when the record is null. The isShutdown check avoids a submit that a shut-down executor
        // would reject with RejectedExecutionException.
        if (scanner.listener != null && !scanner.executor.isShutdown() && scanRecord != null) {
            ScanResultTask task = new ScanResultTask(this, device, rssi, scanRecord);
            scanner.executor.submit(task);
        }
    }
}
