/*
 * Drives classic Bluetooth discovery through the adapter and a broadcast receiver. The constructor
 * creates a ScanReceiver bound to this scanner and registers it on the application context for
 * device-found, discovery-started and discovery-finished broadcasts; it is unregistered only in
 * finalize. scheduleScanStop calls startDiscovery, and cancelScanStop calls cancelDiscovery after
 * checking the adapter.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.mividex.support.Logger;

/**
 * 经典Bluetooth设备扫描处理类<br/>
 *
 */
class EsBluetoothScanner extends BluetoothScanner {
    static final String TAG3 = EsBluetoothScanner.class.getSimpleName();
    private BroadcastReceiver receiver;

    public EsBluetoothScanner(Context appContext) {
        super(appContext);

        // Must run before registerReceiver, which registers whatever the receiver field holds;
        // this call only creates the ScanReceiver.
        unregisterLifecycle();
        registerReceiver();
    }

    private void unregisterLifecycle() {
        receiver =  new ScanReceiver(this);
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        appContext.registerReceiver(receiver, intentFilter);
    }

    private void unregisterReceiver() {
        if(receiver != null) {
            try {
                // Android throws IllegalArgumentException when unregistering a receiver that is
                // not registered; any exception here is logged and ignored.
                appContext.unregisterReceiver(receiver);
            } catch(Exception e) {
                Logger.warn(TAG3, e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void cancelScanStop() {
        super.cancelScanStop();
        // Each case in which discovery cannot be cancelled is only logged: no adapter, adapter not
        // on, or not discovering. cancelDiscovery runs only when all three checks pass.
        if(adapter == null) {
            Logger.error(TAG3, "bluetooth adapter null, system not support bluetooth");
        }
        else if(adapter.getState() != BluetoothAdapter.STATE_ON) {
            Logger.error(TAG3, "bluetooth turn off, can't cancelDiscovery");
        }
        else if(!adapter.isDiscovering()) {
            Logger.warn(TAG3, "bluetooth not discovering, can't cancelDiscovery");
        }
        else {
            try {
                boolean r = adapter.cancelDiscovery();
                Logger.info(TAG3, "stopScan: " + r);
            } catch(Exception e) {
                Logger.warn(TAG3, e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void scheduleScanStop(int period) {
        // The discovering check only logs; the method still calls the superclass and
        // startDiscovery.
        if(adapter.isDiscovering()) {
            Logger.info(TAG3, "discovering \uff0ccan't start again");
        }
        super.scheduleScanStop(period);
        try {
            // The boolean result is only logged, and an exception from startDiscovery is logged
            // and swallowed, so callers get no failure signal.
            boolean r = adapter.startDiscovery();
            Logger.info(TAG3, "startScan: " + r);
        } catch (Exception e) {
            Logger.warn(TAG3, e.getLocalizedMessage());
        }
    }

    @Override
    protected void finalize() throws Throwable {
        unregisterReceiver();
        super.finalize();
    }
}
