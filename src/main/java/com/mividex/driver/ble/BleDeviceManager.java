/*
 * Holds the process-wide Bluetooth adapter and manager, plus the list of BleConnection objects
 * with one entry per device address. It is reached through the lazily created singleton from
 * getInstance. The adapter and manager are fetched on the main thread, and a caller on any other
 * thread hands that work to the main looper and blocks until signalled. connect reuses or creates
 * the connection for an address, and findConnection resolves connection ids for callers such as
 * BleConnectionHandle.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BleDeviceManager {
    private static final String tag = BleDeviceManager.class.getSimpleName();
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile BleDeviceManager instance = null;
    BluetoothAdapter bluetoothAdapter = null;
    BluetoothManager bluetoothManager = null;
    Context appContext = null;
    /**
     * Stays false when no adapter was found, and connect then refuses every request.
     */
    private boolean bleSupported = false;
    private List<BleConnection> connections = new ArrayList<>();
    private Handler handler;
    private boolean started = false;

    private BleDeviceManager(Context appContext) {
        // Only the application context is kept, so an Activity passed in is not retained by the
        // singleton.
        this.appContext = appContext.getApplicationContext();
        initBluetooth(appContext);
        if (this.bluetoothAdapter != null) {
            this.bleSupported = hasBleFeature(this.appContext);
        }
    }

    /**
     * The first caller's context decides initialisation. Later calls ignore their argument and
     * return the existing instance.
     */
    public static BleDeviceManager getInstance(Context appContext) {
        if (instance == null) {
            synchronized (BleDeviceManager.class) {
                if (instance == null) {
                    instance = new BleDeviceManager(appContext);
                }
            }
        }
        return instance;
    }

    public static boolean hasBleFeature(Context appContext) {
        return appContext.getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
    }

    private void initBluetooth(Context appContext) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            this.bluetoothManager = (BluetoothManager) this.appContext.getSystemService("bluetooth");
            return;
        }
        // Off the main thread: let the main looper do the setup and wait for it
        Object lock = new Object();
        synchronized (lock) {
            this.handler = new Handler(appContext.getMainLooper());
            this.handler.post(new BluetoothInitTask(this, lock));
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final BluetoothManager getBluetoothManager() {
        // Retries setup when an earlier attempt left the field null, for example after an
        // interrupted wait.
        if (this.bluetoothManager == null) {
            initBluetooth(this.appContext);
        }
        return this.bluetoothManager;
    }

    public final BleConnection findConnection(long id) {
        // Linear scan under the list's lock. The first entry with a matching connectId wins, and
        // null means no match.
        synchronized (this.connections) {
            for (int i = 0; i < this.connections.size(); i++) {
                BleConnection tmpCon = this.connections.get(i);
                if (tmpCon.connectId == id) {
                    return tmpCon;
                }
            }
            return null;
        }
    }

    public final boolean isUnbonded(String address) {
        // 10, 11 and 12 are the BluetoothDevice bond states none, bonding and bonded. All three
        // checks return false when there is no adapter, and getRemoteDevice throws on a malformed
        // address.
        if (this.bluetoothAdapter != null && this.bluetoothAdapter.getRemoteDevice(address).getBondState() == 10) {
            return true;
        }
        return false;
    }

    public final boolean isBonded(String address) {
        if (this.bluetoothAdapter != null && this.bluetoothAdapter.getRemoteDevice(address).getBondState() == 12) {
            return true;
        }
        return false;
    }

    public final boolean isBonding(String address) {
        if (this.bluetoothAdapter != null && this.bluetoothAdapter.getRemoteDevice(address).getBondState() == 11) {
            return true;
        }
        return false;
    }

    public final synchronized boolean connect(String address, BleConnection.ConnectListener dataListener, BleConnection.StatusListener statusListener) {
        boolean z = false;
        if (this.bleSupported) {
            BleConnection connection = null;
            // Search and insert share one lock, so two threads cannot add two connections for the
            // same address. A new connection is listed before connect runs.
            synchronized (this.connections) {
                for (int i = 0; i < this.connections.size(); i++) {
                    BleConnection tmpCon = this.connections.get(i);
                    if (address.equals(tmpCon.getAddress())) {
                        connection = tmpCon;
                        break;
                    }
                }
                if (connection == null) {
                    connection = new BleConnection(this.appContext);
                    this.connections.add(connection);
                }
            }
            if (connection != null) {
                // Listeners are replaced on every call, including for a reused connection.
                connection.setDataListener(dataListener);
                connection.setStatusListener(statusListener);
                z = connection.connect(address);
            }
        }
        return z;
    }

    public final BluetoothAdapter getBluetoothAdapter() {
        if (this.bluetoothAdapter == null) {
            initBluetooth(this.appContext);
        }
        return this.bluetoothAdapter;
    }
}
