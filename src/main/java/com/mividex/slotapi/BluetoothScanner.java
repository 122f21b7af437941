/*
 * Base class for device scanning and adapter power control. createDefault stores the shared
 * adapter and picks a BLE or a classic subclass, and each instance registers a receiver for
 * adapter state changes when it is constructed. A media-id scan swaps the current listener for a
 * MediaIdScanListener that filters by name, and arms a timeout on the shared main-looper handler;
 * when the timeout expires it reaches the listener through ScanStopTask and ScanTimeoutTask.
 * findDeviceByMediaId puts a DeviceWaitListener under that filter and blocks on its result array.
 * Adapter states pass through dispatchBluetoothState, which wakes enableBluetoothSync's waiter and
 * posts the state to the listener's onScanError.
 */
package com.mividex.slotapi;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.mividex.driver.ble.BleDeviceManager;
import com.mividex.slotapi.ext.DbRecord;
import com.mividex.slotapi.ext.DeviceInfoDBService;
import com.mividex.support.LibraryLoader;
import com.mividex.support.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BluetoothScanner {
    static final String TAG = BluetoothScanner.class.getSimpleName();
    /**
     * These equal BluetoothAdapter's STATE_OFF, STATE_TURNING_ON, STATE_ON and STATE_TURNING_OFF,
     * so values from adapter.getState() compare directly with them.
     */
    public static final int STATE_OFF = 10;
    public static final int STATE_TURNING_ON = 11;
    public static final int STATE_ON = 12;
    public static final int STATE_TURNING_OFF = 13;
    /**
     * Callbacks for scan events and bluetooth state changes.
     */
    public interface ScanListener {
        void onScanStart(BluetoothScanner scanner);

        void onScanStop(BluetoothScanner scanner);

        void onDeviceFound(BluetoothScanner scanner, BluetoothDeviceInfo deviceInfo);

        void onScanTimeout(BluetoothScanner scanner);

        // receives the bluetooth adapter state
        void onScanError(BluetoothScanner scanner, int errorCode);
    }

    /***
     * Bluetooth Device scan utility.
     * Registers for bluetooth state changes on creation.
     *
     * @param context any context; its application context is kept
     */
    protected BluetoothScanner(Context context) {
        // Only the application context is kept; registerLifecycle later casts this same context to
        // Application.
        this.appContext = context.getApplicationContext();
        suspended = false;
        registerStateReceiver();
    }

    private static BluetoothScanner createScanner(Context context, boolean bleMode) {
        BluetoothScanner scanner;
        // LibraryLoader.init runs before either subclass is constructed.
        LibraryLoader.init(context);
        // bleMode alone is not enough: the feature flag is checked again, so a caller passing true
        // still gets the classic scanner when the flag is off.
        if (bleMode && FeatureFlags.isEnabledA()) {
            Logger.info(TAG, "use ble scanner");
            scanner = new EsBleScanner(context);
        } else {
            Logger.info(TAG, "use bluetooth scanner");
            scanner = new EsBluetoothScanner(context);
        }
        return scanner;
    }

    public static boolean isBleReady(Context context) {
        return FeatureFlags.isEnabledA() && isBleSupported(context.getApplicationContext());
    }

    public static BluetoothScanner createDefault(Context context) {
        // Overwrites the static adapter that all instances share, so every existing scanner sees
        // the adapter fetched here.
        adapter = fetchAdapter(context);
        return createScanner(context, isBleReady(context));
    }

    private void registerLifecycle() {
        // API 14 is where Application.registerActivityLifecycleCallbacks was added.
        if (Build.VERSION.SDK_INT >= 14) {
            final Application application = (Application) appContext.getApplicationContext();
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    public static boolean isBleSupported(Context context) {
        // BLE APIs arrived in API 18 (JELLY_BEAN_MR2), so older systems always report no BLE
        // support.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return BleDeviceManager.hasBleFeature(context.getApplicationContext());
        } else {
            return false;
        }
    }
    private static BluetoothAdapter fetchAdapter(Context context) {
        return BleDeviceManager.getInstance(context).getBluetoothAdapter();
    }

    private void unregisterLifecycle() {
        if (Build.VERSION.SDK_INT >= 14) {
            final Application application = (Application) appContext.getApplicationContext();
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /***
     * Cancel the scan timeOut task
     */
    public void cancelScanStop() {
        handler.removeCallbacks(scanStopTask);
    }

    /***
     * Schedules the scan timeout task after the given delay
     *
     * @param timeout the duration of a scanTimeout task
     */
    public void scheduleScanStop(int timeout) {
        // Removing first keeps at most one pending timeout, so a second call restarts the
        // countdown instead of adding another one.
        handler.removeCallbacks(scanStopTask);
        handler.postDelayed(scanStopTask, timeout);
    }

    /**
     * Set a listener to receive the callbacks
     *
     * @param listener the scan listener (callbacks handler)
     */
    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Scan bluetooth devices whose name matches the given data
     *
     * @param data the pattern which will be matched against the device name
     */
    public void scan(String data) {
        // default use timeout
        scanByMediaId(data, 10000);
    }

    /**
     * Null data does nothing. The auth code is built from the full data in UTF-8, leading spaces
     * included, even when the pattern is trimmed.
     */
    public void scanByMediaId(String data, int timeout) {
        if (data != null) {
            Logger.info(TAG, "Data:" + data);
            int trimOffset = 0;

            // count leading spaces
            while (trimOffset < data.length() && data.charAt(trimOffset) == ' ') {
                trimOffset++;
            }

            String mediaId;
            int mode;
            // more than four leading spaces: match only the text from the first non-space character up to index 20
            if (trimOffset > 4) {
                // Shorter data is cut at its end, and more than 20 leading spaces give an empty pattern. For example,
                // 6 spaces then text gives characters 6..19, a 14-character pattern with mode 1.
                mediaId = data.substring(trimOffset, Math.max(trimOffset, Math.min(20, data.length())));
                mode = 1;
            } else {
                // Four or fewer leading spaces keep the whole string as the pattern. For example,
                // "  AB" gives the pattern "  AB" with mode 0, so device names must contain those
                // spaces too.
                mode = 0;
                mediaId = data;
            }
            byte[] authCode;
            try {
                // getBytes with a charset name throws the checked UnsupportedEncodingException, so
                // the fallback uses the platform default charset.
                authCode = data.getBytes("UTF-8");
            } catch (Exception ex) {
                authCode = data.getBytes();
            }
            Logger.info(TAG, "nativeScanDeviceInfo mediaId:" + mediaId);
            // The current listener becomes the wrapped listener. It is nulled during the pause, so
            // null checks such as those in dispatchBluetoothState and the posted tasks skip
            // delivery during that second.
            ScanListener oldListener = getListener();
            setListener(null);
            // Drops any timeout left over from an earlier scan before the new one is armed.
            cancelScanStop();
            try {
                // Blocks the calling thread for one second. On the main thread, this also delays
                // every task on the shared handler.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                Logger.warn(BluetoothScanner.TAG, e.getLocalizedMessage());
            }
            // The scanner is passed twice: once as the owner and once as the scanner whose timeout
            // is cancelled when a device matches.
            setListener(new MediaIdScanListener(this, oldListener, mediaId, authCode, mode, this));
            scheduleScanStop(timeout);
        }
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }
    /**
     * Accepts a device unless the two high bits of the first address byte are both set.
     */
    protected boolean acceptsDevice(BluetoothDevice device) {
        // Reads the first two characters of the address as a hex byte. For example, C4 gives 0xC4
        // & 0xC0 = 0xC0 and is rejected, while 40 gives 0x40 and is accepted.
        String macPrefix = device.getAddress().substring(0, 2);

        int mac_a0 = 0;
        // A prefix that does not parse leaves mac_a0 at 0, so that device is accepted.
        try {
            mac_a0 = Integer.parseInt(macPrefix, 16);
        } catch (Exception ignore) {
        }
        mac_a0 = mac_a0 & 0xFF;
        int flagBits = mac_a0 & 0xC0;
        return flagBits != 0xC0;
    }

    public BluetoothDeviceInfo findDeviceByMediaId(String mediaId) {
        // Uses the same 10000 ms default as scan().
        return findDeviceByMediaId(mediaId, 10000);
    }
    /**
     * 通过MEDIA ID查找对应的蓝牙设备，阻塞等待直到找到设备、扫描停止或超时。
     * @param mediaId 需要查找的MEDIA ID
     * @param timeoutMillis 查找等待超时时长
     */
    public BluetoothDeviceInfo findDeviceByMediaId(String mediaId, final int timeoutMillis) {
        if (mediaId == null) {
            return null;
        } else {
            // A one-element array that serves as both the result slot and the monitor that
            // DeviceWaitListener notifies.
            final BluetoothDeviceInfo[] $deviceHolder = new BluetoothDeviceInfo[1];
            final boolean suspended = isSuspended();
            final ScanListener oldListener = getListener();
            // Suspension is cleared for the search, and the earlier value is restored afterwards.
            setSuspended(false);

            // scanByMediaId wraps whatever listener is current, so this DeviceWaitListener ends up
            // behind the MediaIdScanListener filter and only hears about matching devices.
            setListener(new DeviceWaitListener(this, $deviceHolder, mediaId));

            scanByMediaId(mediaId, timeoutMillis);

            synchronized ($deviceHolder) {
                try {
                    // Waits at most timeoutMillis after scanByMediaId returns, and scanByMediaId
                    // has already slept one second, so the call can block for about timeoutMillis
                    // + 1000 ms. The slot is read after the wait whether it ended by notify or by
                    // timeout, so a device found before this wait began is still returned.
                    $deviceHolder.wait(timeoutMillis);
                } catch (Exception ex) {
                    Logger.warn(TAG, ex.getLocalizedMessage());
                }
            }

            setSuspended(suspended);
            // Restoring the saved listener also removes the filter that scanByMediaId installed;
            // with no match the method returns null.
            setListener(oldListener);
            Logger.info(TAG, "nativeScanDeviceInfo start finish,obj=" + $deviceHolder[0]);
            return $deviceHolder[0];
        }
    }

    /***
     * enable bluetooth power state by system
     * if system's bluetooth is enable return false , or wait system
     * ask you enable bluetooth
     *
     * @param timeOuts for pending enable
     */
    public boolean enableBluetooth(int timeOuts) {
        // The user is asked only when an adapter exists and is not already on. The request starts
        // from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set.
        if (adapter != null && adapter.getState() != BluetoothAdapter.STATE_ON) {
            Logger.debug(TAG, "enableBluetooth and request user");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(enableIntent);
            // The lifecycle callbacks let an activity pause cancel the pending stateTask and an
            // activity resume post it again.
            registerLifecycle();

            enableTimeout = timeOuts;
            handler.removeCallbacks(stateTask);
            // stateTask re-reads the adapter after timeOuts ms, so waiters in enableBluetoothSync
            // can be woken even when no broadcast arrives, as long as the state read then is not a
            // transitional one.
            handler.postDelayed(stateTask, timeOuts);
            return true;
        }

        Logger.debug(TAG, "enableBluetooth redispatch");
        // Returns false when no request was needed, but still reports STATE_ON to waiters and to
        // the listener.
        dispatchBluetoothState(STATE_ON);
        return false;
    }

    public ScanListener getListener() {
        return listener;
    }

    public boolean enableBluetoothSync(final int mTimeout) {
        enableBluetooth(mTimeout);
        if (adapter == null) {
            return false;
        }
        // Returns the state read after the wake-up, so a settled OFF yields false.
        if (getBluetoothState() != STATE_ON) {
            stateGuard.await();
            return getBluetoothState() == STATE_ON;
        }

        return true;
    }

    public int getBluetoothState() {
        if (adapter == null) {
            return STATE_OFF;
        }

        return adapter.getState();
    }

    /***
     * @param state The current bluetooth state
     */
    protected void dispatchBluetoothState(int state) {
        Logger.info(TAG, "** dispatchBluetoothState :" + state);
        // Transitional states do not wake waiters, so enableBluetoothSync keeps waiting through
        // TURNING_ON and TURNING_OFF and only continues on a state such as ON or OFF.
        if (stateGuard.isWaiting() && state != STATE_TURNING_ON && state != STATE_TURNING_OFF) {
            stateGuard.notifyWaiters();
        }
        // The listener is checked here and again when the task runs, because it can be replaced in
        // between.
        if (listener != null) {
            // callback will be called on the main thread.
            handler.post(new StateChangeTask(this, state));
        }
    }

    /***
     * when scan stop ,call scanTimeout callback
     */
    protected void onScanTimeout() {
        if (listener != null) {
            // The timeout is delivered by a posted task, so it reaches whichever listener is
            // installed when that task runs.
            handler.post(new ScanTimeoutTask(this, this));
        }
        // Clears a still-pending timeout when this method is called directly rather than from
        // scanStopTask.
        cancelScanStop();
    }
    /***
     * @return if this scan service is busy
     */
    public boolean isDiscovering() {
        return adapter.isDiscovering();
    }

    @Override
    protected void finalize() throws Throwable {
        // finalize is the only caller of unregisterStateReceiver in this class, so the receiver is
        // released only when the scanner is garbage-collected.
        unregisterStateReceiver();
        super.finalize();
    }

    public boolean enableBluetoothDefault() {
        // defaultTimeout is 10000 ms, and this class has no setter for it.
        return enableBluetooth(defaultTimeout);
    }

    public boolean enableBluetoothSyncDefault() {
        return enableBluetoothSync(defaultTimeout);
    }

    public boolean disableBluetooth() {
        // Returns the adapter's own disable() result when there is something to turn off;
        // otherwise it reports STATE_OFF and returns false.
        if (adapter != null && adapter.getState() != BluetoothAdapter.STATE_OFF) {
            return adapter.disable();
        } else {
            dispatchBluetoothState(BluetoothAdapter.STATE_OFF);
            return false;
        }
    }

    /**
     * 得到已配对的设备信息列表
     */
    public Set<BluetoothDeviceInfo> getBondedDevices() {
        // Returns an empty set when there is no adapter or when the adapter returns null.
        Set<BluetoothDeviceInfo> result = new HashSet<BluetoothDeviceInfo>();

        if (adapter != null) {
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            if (devices != null) {
                for (BluetoothDevice bluetoothDevice : devices) {
                    BluetoothDeviceInfo deviceInfo = BluetoothDeviceInfo.fromBluetoothDevice(bluetoothDevice);
                    result.add(deviceInfo);
                }
            }
        }
        return result;
    }
    protected void registerStateReceiver() {
        // A failed registration is only logged, so construction still succeeds without state
        // broadcasts.
        try {
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            appContext.registerReceiver(stateReceiver, intentFilter);
        } catch (Exception ex) {
            Logger.warn(TAG, ex.getLocalizedMessage());
        }
    }

    protected void unregisterStateReceiver() {
        try {
            // Failures, such as unregistering a receiver that was never registered, are logged and
            // swallowed.
            appContext.unregisterReceiver(stateReceiver);
        } catch (Exception ex) {
            Logger.warn(TAG, ex.getLocalizedMessage());
        }
    }
    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Read by LifecycleCallbacks, which posts stateTask again after half of this value.
     */
    int enableTimeout = 10000;
    private int defaultTimeout = 10000;
    /**
     * Static, and set in this class only by createDefault. While it is unset, the state getters
     * and StateDispatchTask treat the adapter as off.
     */
    protected static BluetoothAdapter adapter;
    protected ScanListener listener = null;
    protected final Context appContext;
    /**
     * A single handler on the main looper shared by every instance, so all posted timeouts and
     * state callbacks run on the main thread.
     */
    protected static Handler handler = new Handler(Looper.getMainLooper());

    private Runnable scanStopTask = new ScanStopTask(this);
    /**
     * The monitor that connects enableBluetoothSync with dispatchBluetoothState.
     */
    private BlockingWaiter stateGuard = new BlockingWaiter();
    protected boolean suspended;
    /**
     * Package-private so that LifecycleCallbacks can cancel it and post it again.
     */
    Runnable stateTask = new StateDispatchTask(this);
    private BroadcastReceiver stateReceiver = new BluetoothStateReceiver(this);
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks(this);

    List<BluetoothDeviceInfo> getRecentDevices() {
        // A new DeviceInfoDBService is created on each call.
        DeviceInfoDBService dbService = new DeviceInfoDBService(appContext);
        List<DbRecord> deviceInfos = dbService.getAll();
        Logger.info(TAG, "getDirectlyConnectingDeviceInfo last device info:" + deviceInfos);
        List<BluetoothDeviceInfo> deviceInfoList = new ArrayList<>();
        if (deviceInfos != null) {
            for (DbRecord info : deviceInfos) {
                BluetoothDeviceInfo device = BluetoothDeviceInfo.fromDbRecord(info);
                // Stored devices get flags 2, whereas MediaIdScanListener sets flags to the scan
                // mode, 0 or 1.
                device.flags = 2;
                deviceInfoList.add(device);
            }
        }
        return deviceInfoList;
    }
}
