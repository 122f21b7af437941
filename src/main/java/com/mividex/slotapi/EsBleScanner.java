/*
 * Runs Bluetooth LE scans through the adapter's startLeScan/stopLeScan, with a LeScanListener
 * bound to this scanner, on top of state inherited from BluetoothScanner. scheduleScanStop clears
 * the discovered-device map and starts scanning. cancelScanStop clears the map, stops scanning and
 * posts a stop task.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Ble设备扫描处理类<br/>
 *
 */
class EsBleScanner extends BluetoothScanner {
    private final String TAG2 = EsBleScanner.class.getSimpleName();
    private BluetoothAdapter.LeScanCallback leScanCallback = null;

    /**
     * Five-thread pool owned by this scanner and shut down in finalize.
     */
    ExecutorService executor = Executors.newFixedThreadPool(5);

    /**
     * Insertion-ordered map. Every access shown here locks on the map itself, and the map is
     * emptied at both start and stop, so each scan begins with no devices.
     */
    LinkedHashMap<BluetoothDevice, Number> discoveredDevices;

    /**
     * When false, a device is reported once per scan.
     */
    boolean allowDuplicates = false;

    public EsBleScanner(Context appContext) {
        super(appContext);

        discoveredDevices = new LinkedHashMap<BluetoothDevice, Number>(15);
        leScanCallback = new LeScanListener(this);
    }

    @Override
    public void cancelScanStop() {
        super.cancelScanStop();

        synchronized(discoveredDevices) {
            discoveredDevices.clear();
        }

        if (adapter != null) {
            adapter.stopLeScan(leScanCallback);
        }

        // Posted even when the adapter is null, whereas the start task depends on a listener being
        // set.
        handler.post(new ScanStopTask2(this));
    }

    @Override
    public void scheduleScanStop(int period) {
        super.scheduleScanStop(period);
        synchronized(discoveredDevices) {
            discoveredDevices.clear();
        }
        if(adapter != null) {
            adapter.startLeScan(leScanCallback);
        }

        // The start task is posted only when a listener is set.
        if(listener != null) {
            handler.post(new ScanStartTask(this));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            executor.shutdownNow();
        } catch (Exception e) {
        }
        executor = null;
        super.finalize();
    }
}
