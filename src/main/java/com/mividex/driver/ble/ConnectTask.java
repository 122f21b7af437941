/*
 * Runs the setup that follows a GATT connection. It checks the discovered services and tells a
 * direct link key from an interactive one by the properties of the FFC2/FFC3 characteristics. It
 * then enables notifications and either reports the link through onConnected or asks for another
 * attempt. A retry increments reconnectCount, sets reconnecting and calls disconnectGatt. The task
 * blocks its thread with sleeps and polling loops on flags such as ffc1ReadDone, ffc1ReadFailed
 * and bonded, which this task itself only clears. mtuValue records the path taken: 1 for direct, 2
 * before and 3 after an interactive key characteristic is found.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.mividex.driver.util.Logger;

import java.util.List;

final class ConnectTask implements Runnable {
    final BleConnection connection;

    ConnectTask(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        List<BluetoothGattService> services = this.connection.getServices();
        // A null service list counts as a failed attempt and starts the retry sequence.
        if (services == null) {
            BleConnection bleConnection = this.connection;
            bleConnection.reconnectCount++;
            this.connection.reconnecting = true;
            this.connection.disconnectGatt();
        } else {
            boolean directFlag = false;
            // Every FFC1 or 3046 service is scanned. A later service can still set directFlag
            // after an earlier one did not, because the inner break only leaves the characteristic
            // loop.
            for (BluetoothGattService service : services) {
                if (!service.getUuid().equals(this.connection.SERVICE_FFC1_UUID) && !service.getUuid().equals(this.connection.SERVICE_3046_UUID)) {
                    continue;
                }
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if (!characteristic.getUuid().equals(this.connection.CHAR_FFC3_UUID) && !characteristic.getUuid().equals(this.connection.CHAR_3046_FFC3_UUID)) {
                        continue;
                    }
                    // A writable (0x40 or 0x08) FFC3 characteristic marks a direct link key
                    if ((characteristic.getProperties() & 64) == 0 && (characteristic.getProperties() & 8) == 0) {
                        // The first FFC3 characteristic decides for its service: if it has neither
                        // write property, the search in that service stops.
                        break;
                    }
                    Logger.info(BleConnection.TAG, "is direct link key");
                    directFlag = true;
                    break;
                }
            }
            if (directFlag) {
                // 1 marks the direct-key path.
                this.connection.mtuValue = 1;
                if (this.connection.enableNotifications()) {
                    this.connection.initDirectKey();
                    long time = BleConnection.elapsedRealtime();
                    // A failed parameter update is only logged. Setup continues and the link is
                    // still reported as connected.
                    if (!this.connection.updateConnectionParams()) {
                        Logger.info(BleConnection.TAG, "EsServiceUpdateConnectionParam failed!!");
                    }
                    try {
                        // Fixed 100 ms pause between requesting the parameter update and calling
                        // onConnectionParamUpdated. An interrupt is only logged.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    this.connection.onConnectionParamUpdated();
                    Logger.info(BleConnection.TAG, "EsServiceUpdateConnectionParam cost time: " + (BleConnection.elapsedRealtime() - time));
                    this.connection.onConnected();
                    return;
                }
                Logger.error(BleConnection.TAG, "EsServiceSetTxNotify failed, try again");
                // A retry is requested only while connectionState is 2. In any other state the
                // task ends without touching the connection.
                if (this.connection.connectionState == 2) {
                    this.connection.reconnectCount = this.connection.reconnectCount + 1;
                    this.connection.reconnecting = true;
                    this.connection.disconnectGatt();
                    return;
                }
                return;
            }
            // No direct key was found. 2 marks the interactive path until a matching
            // characteristic raises it to 3.
            this.connection.mtuValue = 2;
            if (this.connection.enableNotifications()) {
                BleParams.detectModel();
                this.connection.initInteractiveKey();
                this.connection.readFfc1();
                // true while no interactive key characteristic has been found
                directFlag = true;
                BluetoothGattCharacteristic value = null;
                // Each service gets two passes. The first looks for an interactive key
                // characteristic; the second keeps the FFC1 (or 3046 FFC1) characteristic to read
                // later. When several services have one, the last service's characteristic is
                // kept.
                for (BluetoothGattService service : services) {
                    if (!service.getUuid().equals(this.connection.SERVICE_FFC1_UUID) && !service.getUuid().equals(this.connection.SERVICE_3046_UUID)) {
                        continue;
                    }
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        if (characteristic.getUuid().equals(this.connection.CHAR_FFC2_UUID)) {
                            // FFC2 counts when it has the 0x40 (signed write) property. FFC3
                            // counts further down when it has 0x04 (write without response).
                            if ((characteristic.getProperties() & 64) != 0) {
                                Logger.info(BleConnection.TAG, "is interactive key(old version)");
                                this.connection.mtuValue = 3;
                                directFlag = false;
                            }
                        } else if ((characteristic.getUuid().equals(this.connection.CHAR_FFC3_UUID) || characteristic.getUuid().equals(this.connection.CHAR_3046_FFC3_UUID)) && (characteristic.getProperties() & 4) != 0) {
                            Logger.info(BleConnection.TAG, "is interactive key(new version)");
                            this.connection.mtuValue = 3;
                            directFlag = false;
                        }
                        // Once a key is found, the rest of this service's characteristics are
                        // skipped, but later services are still scanned.
                        if (!directFlag) {
                            break;
                        }
                    }
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        if (!characteristic.getUuid().equals(this.connection.CHAR_FFC1_UUID) && !characteristic.getUuid().equals(this.connection.CHAR_3046_FFC1_UUID)) {
                            continue;
                        }
                        value = characteristic;
                        break;
                    }
                }
                BleConnection bleConnection;
                // bondTimeout is added when no interactive characteristic was found, and
                // configTimeout otherwise. It is added rather than assigned, so each run adds to
                // the current connectTimeoutExtra. That value also stretches CallbackTimeoutTask
                // and the read wait below.
                if (directFlag) {
                    bleConnection = this.connection;
                    bleConnection.connectTimeoutExtra += this.connection.bondTimeout;
                } else {
                    bleConnection = this.connection;
                    bleConnection.connectTimeoutExtra += this.connection.configTimeout;
                }
                // Cleared before the reads, so a true value seen in the wait below was set after
                // this point.
                this.connection.bonded = false;
                // Bond state is none: hand off to createBond with the timeout for this key kind and
                // skip the read loop.
                if (BleDeviceManager.getInstance(this.connection.context).isUnbonded(this.connection.address)) {
                    if (this.connection.mtuValue == 3) {
                        bleConnection = this.connection;
                        bleConnection.createBond(bleConnection.configTimeout);
                        return;
                    }
                    bleConnection = this.connection;
                    bleConnection.createBond(bleConnection.bondTimeout);
                    return;
                }
                // Up to five read attempts, each starting with both result flags cleared. A
                // connection state of 0 ends the task at once, with no retry request.
                for (int attempt = 0; attempt < 5; attempt++) {
                    this.connection.ffc1ReadDone = false;
                    this.connection.ffc1ReadFailed = false;
                    if (this.connection.getConnectionState() == 0) {
                        return;
                    }
                    Logger.info(BleConnection.TAG, " read ffc1 try " + attempt);
                    // When no FFC1 characteristic was found, no read is issued but the waits still
                    // run. A rejected read request leaves the loop at once.
                    if (value != null && !this.connection.gatt.readCharacteristic(value)) {
                        Logger.info(BleConnection.TAG, "readCharacteristic ffc1 failed");
                        break;
                    }
                    if (BleDeviceManager.getInstance(this.connection.context).isBonded(this.connection.address)) {
                        // Wait for the read result, or for the system to start pairing again
                        boolean pairingTriggered = false;
                        // Up to 10000 one-millisecond sleeps (about 10 s), waiting for the read
                        // result or for pairing to start again. Either the bonded flag or a
                        // bonding state counts as pairing.
                        for (int cnt = 0; cnt < 10000; cnt++) {
                            if (this.connection.bonded || BleDeviceManager.getInstance(this.connection.context).isBonding(this.connection.address)) {
                                Logger.info(BleConnection.TAG, "系统状态为已配对，但又重新触发了配对");
                                pairingTriggered = true;
                                break;
                            }
                            if (this.connection.ffc1ReadDone || this.connection.ffc1ReadFailed) {
                                break;
                            }
                            try {
                                Thread.sleep(1);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // If a bonded device neither answered the read nor started pairing during
                        // that wait, its bond is removed and a retry is requested.
                        if (!pairingTriggered && !this.connection.ffc1ReadFailed && !this.connection.ffc1ReadDone) {
                            Logger.info(BleConnection.TAG, "没有触发配对，也没有返回结果");
                            this.connection.removeBond(this.connection.address);
                            this.connection.reconnectCount = this.connection.reconnectCount + 1;
                            this.connection.reconnecting = true;
                            this.connection.disconnectGatt();
                            return;
                        }
                    }
                    // Waits up to 1000 + connectTimeoutExtra ms for a result (for example 1000 ms
                    // when the extra is 0), and returns if the connection state drops to 0.
                    for (int cnt = 0; cnt < 1000 + this.connection.connectTimeoutExtra && !this.connection.ffc1ReadDone && !this.connection.ffc1ReadFailed; cnt++) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (this.connection.getConnectionState() == 0) {
                            return;
                        }
                    }
                    if (this.connection.ffc1ReadDone) {
                        Logger.info(BleConnection.TAG, " mbEsRxRead ok ");
                        break;
                    }
                    if (this.connection.ffc1ReadFailed) {
                        Logger.info(BleConnection.TAG, " mbEsRxReadFailed, status: " + this.connection.keyType);
                        // Status 133 gets a GATT refresh and a 1 s pause before the next attempt.
                        // Other statuses retry at once.
                        if (this.connection.keyType == 133) {
                            BleConnection.refreshGatt(this.connection.gatt);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // If neither result has arrived, there is one more 500 ms grace period
                        // before the next attempt.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (this.connection.ffc1ReadDone) {
                            Logger.info(BleConnection.TAG, "pairing success");
                            break;
                        }
                    }
                }
                // The loop ends in one of three outcomes: failure, success, or no result at all.
                if (this.connection.ffc1ReadFailed) {
                    Logger.info(BleConnection.TAG, " mbEsRxReadFailed final");
                    // keyType 5 only removes the bond. Any other value first runs checkEsConfig,
                    // and the link is still accepted when both configFlagOne and longKeyFlag are
                    // set. All remaining failure cases fall through to the retry request below.
                    if (this.connection.keyType == 5) {
                        this.connection.removeBond(this.connection.address);
                    } else {
                        this.connection.checkEsConfig();
                        if (this.connection.configFlagOne && this.connection.longKeyFlag) {
                            BleConnection.refreshGatt(this.connection.gatt);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            this.connection.updateConnectionParams();
                            this.connection.reconnecting = false;
                            this.connection.onConnected();
                            return;
                        }
                    }
                    this.connection.reconnectCount = this.connection.reconnectCount + 1;
                    this.connection.reconnecting = true;
                    this.connection.disconnectGatt();
                } else if (this.connection.ffc1ReadDone) {
                    // On success, the config check and parameter update run before onConnected,
                    // and reconnecting is cleared.
                    this.connection.checkEsConfig();
                    this.connection.updateConnectionParams();
                    this.connection.reconnecting = false;
                    this.connection.onConnected();
                } else {
                    // With no result at all, the link is dropped without incrementing
                    // reconnectCount or setting reconnecting.
                    Logger.info(BleConnection.TAG, "read ffc1 time out, disconnect");
                    this.connection.disconnectGatt();
                }
            } else {
                // Unlike the direct-key path, a notification failure here requests a retry
                // whatever the connection state.
                Logger.error(BleConnection.TAG, "EsServiceSetTxNotify failed");
                this.connection.reconnectCount = this.connection.reconnectCount + 1;
                this.connection.reconnecting = true;
                this.connection.disconnectGatt();
            }
        }
    }
}
