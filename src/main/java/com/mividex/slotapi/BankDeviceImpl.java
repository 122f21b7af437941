/*
 * Synchronous front end over a single current BaseDevice. writeData or sendToDevice find and
 * connect a key over Bluetooth and store it in the device field. The other operations then read
 * certificates, verify PINs, sign, export, change PINs and import keys on it, returning integer
 * result codes instead of throwing: commonly 3 for missing arguments, 4 when no usable device is
 * set, and a BluetoothException's error index otherwise. Progress goes to optional CodeListeners
 * on the main thread, and device state changes reach DataListeners through DeviceStateListener.
 * Many methods are synchronized on the instance; setCommType, setPinPolicy and the key import
 * methods are not.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.mividex.api.KeyCommon;
import com.mividex.api.SyncKeyInterface;
import com.mividex.security.EsUtils;
import com.mividex.support.Logger;
import com.mividex.support.PermissionUtils;
import com.mividex.support.TaskRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BankDeviceImpl implements SyncKeyInterface {
    private static final String TAG = BankDeviceImpl.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in the two factory methods publishes a fully
     * constructed instance to other threads.
     */
    private static volatile BankDeviceImpl instance = null;
    /**
     * Also the wait limit passed when enabling Bluetooth in isScanReady, independent of the
     * timeout field.
     */
    private static final int DEFAULT_TIMEOUT = 10000;
    private BaseDevice device;
    private SlotApi connector;
    /**
     * Scan limit handed to findDeviceByMediaId in writeData mode 2; starts at DEFAULT_TIMEOUT and
     * changes only through setTimeout.
     */
    private int timeout;
    private Context context;
    /**
     * Iterated by DeviceStateListener for every state change; setDataListener skips a listener
     * already present.
     */
    List<KeyCommon.DataListener> listeners;
    /**
     * One instance is added to every device created here, and DeviceStateListener removes this
     * same object when that device reports state 0.
     */
    BaseDevice.StateListener stateListener;

    private BankDeviceImpl(Context context) {
        timeout = DEFAULT_TIMEOUT;
        device = null;
        connector = null;
        listeners = new ArrayList();
        stateListener = new DeviceStateListener(this);
        // Keeping the application context rather than the given one means the singleton holds no
        // activity; it is also used to build scanners and start the location settings screen.
        this.context = context.getApplicationContext();
        connector = SlotApi.getInstance(this.context);
    }

    /**
     * Same as the one-argument constructor except that the connector is obtained with p12Name.
     */
    private BankDeviceImpl(Context context, String p12Name) {
        timeout = DEFAULT_TIMEOUT;
        device = null;
        connector = null;
        listeners = new ArrayList();
        stateListener = new DeviceStateListener(this);
        this.context = context.getApplicationContext();
        connector = SlotApi.getInstanceWithName(this.context, p12Name);
    }

    /**
     * Lazily creates the single instance. Once either factory has run, later calls return the
     * existing object and ignore their context, so the first caller decides which connector is
     * used.
     */
    public static SyncKeyInterface getInstance(Context context) {
        if(instance == null) {
            synchronized(BankDeviceImpl.class) {
                if(instance == null) {
                    instance = new BankDeviceImpl(context);
                }
            }
        }

        return instance;
    }

    /**
     * Like getInstance, but a newly created instance gets its connector from
     * SlotApi.getInstanceWithName; p12Name has no effect once an instance exists.
     */
    public static SyncKeyInterface getInstanceWithName(Context context, String p12Name) {
        if(instance == null) {
            synchronized(BankDeviceImpl.class) {
                if(instance == null) {
                    instance = new BankDeviceImpl(context, p12Name);
                }
            }
        }

        return instance;
    }

    // Delivers the status code to the listener on the main thread.
    void notifyStatus(final SyncKeyInterface.CodeListener listener, final int code, final int progress) {
        if(listener != null) {
            TaskRunner.mainHandler.post(new StatusNotifier(this, listener, code, progress));
        }

    }

    /**
     * On API 23 and later a disabled location service opens the location settings screen but does
     * not fail the check. The result depends only on Bluetooth: true when it is already enabled,
     * otherwise whatever isScanReady reports.
     */
    private boolean isBluetoothReady() {
        if(Build.VERSION.SDK_INT >= 23 && !PermissionUtils.isLocationEnabled(this.context)) {
            this.openLocationSettings();
        }

        return !PermissionUtils.isBluetoothEnabled()?this.isScanReady():true;
    }

    private boolean isScanReady() {
        // Asks a scanner to enable Bluetooth, passing DEFAULT_TIMEOUT as the limit, and returns
        // its outcome.
        BluetoothScanner scanner = BluetoothScanner.createDefault(this.context);
        return scanner.enableBluetoothSync(DEFAULT_TIMEOUT);
    }

    private void openLocationSettings() {
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        // The stored context is an application context, and starting an activity from one requires
        // a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    @Override
    public synchronized int getStatus() {
        if(this.device != null && this.device.isConnected2()) {
            this.device.disconnect();
        }

        this.device = null;
        return 0;
    }

    @Override
    public int setCommType(int type) {
        // Only comm types 0, 1 and 2 are accepted; anything else returns 3 before the device is
        // looked at.
        if(type != 1 && type != 0 && type != 2) {
            return 3;
        } else {
            int ret;
            // The slot change needs a connected device; otherwise 4.
            if(this.device != null && this.device.isConnected2()) {
                try {
                    this.device.selectSlot(type);
                    ret = 0;
                } catch (BluetoothException e) {
                    ret = e.getErrorIndex();
                }

                return ret;
            } else {
                return 4;
            }
        }
    }

    @Override
    public int setPinPolicy(int slotIndex, int minLength, int maxLength) {
        int ret;
        if(this.device == null) {
            return 4;
        }
        try {
            this.device.setOptionValue(slotIndex, minLength, maxLength);
            ret = 0;
            return ret;
        } catch (BluetoothException e) {
            ret = e.getErrorIndex();
            return ret;
        }
    }

    @Override
    public synchronized int readData(int filter, int slotType, ByteArrayOutputStream stream) {
        // Preconditions: filter must include at least one of the low three bits, slotType must be
        // 1 or 2 and stream must be non-null, else 3.
        if((filter & 7) != 0 && (slotType == 1 || slotType == 2) && stream != null) {
            if(this.device != null && this.device.isConnected2()) {
                try {
                    // Walks the slots from getSlotStatus(7) in order and writes the certificate of
                    // the first qualifying one, returning 0 at once; 11 means none qualified.
                    int[] slots = this.device.getSlotStatus(7);
                    int count = slots.length;

                    for(int i = 0; i < count; ++i) {
                        int slotIndex = slots[i];
                        int flags = this.device.getPublicKeyBits(slotIndex);
                        // A slot is considered when its key bits contain every bit of filter, or
                        // when its bits are 0. Example: filter 3 skips a slot with bits 1 but
                        // keeps slots with bits 7 or 0.
                        if((flags & filter) != filter) {
                            if(flags != 0) {
                                continue;
                            }
                        }

                        int type = this.device.getCertType(slotIndex);
                        // slotType 1 matches certificate types 1 and 2; slotType 2 matches only
                        // type 3.
                        if(slotType == 1 && (type == 1 || type == 2) || slotType == 2 && type == 3) {
                            try {
                                // The cast requires the device from the connector to be an
                                // AbstractSlotApi.
                                byte[] cert = ((AbstractSlotApi)this.device).readCertificate(slotIndex);

                                try {
                                    stream.write(cert);
                                    return 0;
                                } catch (IOException e) {
                                    // A failed stream write ends the search with 1 rather than
                                    // trying another slot.
                                    return 1;
                                }
                            } catch (BluetoothException e) {
                                // An unreadable certificate is logged and the loop moves on to the
                                // next slot.
                                Logger.warn(TAG, e.getLocalizedMessage());
                            }
                        }
                    }

                    return 11;
                } catch (BluetoothException e) {
                    return e.getErrorIndex();
                }
            } else {
                return 4;
            }
        } else {
            return 3;
        }
    }

    @Override
    public synchronized int writeData(int mode, byte[] data) {
        int errorIndex = 0;
        if(mode == 1) {
            // The field is replaced before connect is tried and stays set when connect returns
            // false.
            this.device = this.connector.createDevice(new DeviceRequest(1));
            this.device.addListener(this.stateListener);
            if(this.device.connect()) {
                try {
                    if(data != null) {
                        // data is decoded with the platform default charset before the comparison.
                        boolean avai = this.device.getDeviceSerial().equals(new String(data));
                        if(!avai) {
                            this.device.disconnect();
                            this.device = null;
                            return 14;
                        }
                    }
                } catch (BluetoothException e) {
                    // A failed serial read returns 5, the same code as a failed connect, and
                    // leaves the device connected and set.
                    errorIndex = 5;
                    return errorIndex;
                }
            } else {
                errorIndex = 5;
            }
        } else if(mode == 2) {
            if(data == null) {
                errorIndex = 3;
            } else if(!this.isBluetoothReady()) {
                Log.e(TAG, "蓝牙没打开或打开超时");
                errorIndex = 16;
            } else {
                Logger.info(TAG, "start find device");
                BluetoothScanner scanner = BluetoothScanner.createDefault(this.context);
                // The media id is data decoded with the platform default charset.
                BluetoothDeviceInfo deviceInfo = scanner.findDeviceByMediaId(new String(data), this.getTimeout());
                Logger.info(TAG, "stop find device");
                if(deviceInfo == null) {
                    errorIndex = 4;
                } else {
                    this.device = this.connector.createDevice(new DeviceRequest(2, deviceInfo));
                    this.device.addListener(this.stateListener);
                    Logger.info(TAG, "start connect device");
                    boolean avai1 = this.device.connect();
                    Logger.info(TAG, "stop connect device");
                    if(!avai1) {
                        errorIndex = 5;
                    }
                }
            }
        } else {
            errorIndex = 3;
        }

        return errorIndex;
    }

    @Override
    public synchronized int sendToDevice(BluetoothDevice bdevice, byte[] record) {
        int errorIndex = 0;
        if(bdevice == null) {
            errorIndex = 3;
        } else if(!this.isBluetoothReady()) {
            // Posted to the main thread, since this may run on a worker without a Looper.
            TaskRunner.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "蓝牙未打开", 1).show();
                }
            });
            errorIndex = 16;
        } else {
            BluetoothDeviceInfo deviceInfo;
            if(record != null) {
                deviceInfo = BluetoothDeviceInfo.fromAdvertisement(bdevice, 0, record);
            } else {
                deviceInfo = BluetoothDeviceInfo.fromBluetoothDevice(bdevice);
            }

            this.device = this.connector.createDevice(new DeviceRequest(2, deviceInfo));
            this.device.addListener(this.stateListener);
            if(!this.device.connect()) {
                errorIndex = 5;
            }
        }

        return errorIndex;
    }

    @Override
    public synchronized int setStatusListener(KeyCommon.DeviceStatus info) {
        int ret;
        if(info == null) {
            ret = 3;
            return ret;
        } else if(this.device != null && this.device.isConnected2()) {
            try {
                info.code = this.device.getStatusCode();
                ret = 0;
                return ret;
            } catch (BluetoothException e) {
                ret = e.getErrorIndex();
                return ret;
            }
        } else {
            ret = 4;
            return ret;
        }
    }

    @Override
    public synchronized int getCertInfo(KeyCommon.CertEntry info) {
        int ret;
        if(info == null) {
            ret = 3;
            return ret;
        } else if(this.device != null && this.device.isConnected2()) {
            try {
                info.uniqueId = this.device.getDeviceSerial();
                int[] slotInfo = this.device.getSlotInfo(1);
                info.infoId = slotInfo[0];
                info.keyType = slotInfo[1];
                info.valid = slotInfo[2] == 1;
                ret = 0;
                return ret;
            } catch (BluetoothException e) {
                ret = e.getErrorIndex();
                return ret;
            }
        } else {
            ret = 4;
            return ret;
        }
    }

    @Override
    public int connectKey(String slotName, int mode, int offset, byte[] property) {
        // slotName, mode, offset and property go to writeDataInternal as data, slotIndex, position
        // and privateKey, which checks only that a device is set.
        return this.writeDataInternal(slotName, mode, offset, property);
    }

    @Override
    public synchronized int readKeyData(String slotName, int offset, int length, byte[] data, ByteArrayOutputStream stream) {
        int ret;
        // Amounts to requiring a set, connected device; otherwise 4.
        if(this.device == null || this.device != null && !this.device.isConnected2()) {
            ret = 4;
            return ret;
        } else {
            try {
                Logger.info(TAG, "start asymDecrypt");
                byte[] result = this.device.exportKey(slotName, offset, length, data);
                stream.write(result);
            } catch (BluetoothException e) {
                Logger.info(TAG, "asymDecrypt failed");
                ret = e.getErrorIndex();
                return ret;
            } catch (IOException e) {
                Logger.info(TAG, "asymDecrypt failed");
                ret = 3;
                return ret;
            }

            Logger.info(TAG, "asymDecrypt success");
            ret = 0;
            return ret;
        }
    }

    @Override
    public synchronized int login(String pin, SyncKeyInterface.CodeListener listener) {
        int ret;
        if(this.device == null) {
            return 4;
        }
        try {
            int[] slotInfo = this.device.getSlotInfo(1);
            if(slotInfo[0] == 0) {
                ret = 10;
                return ret;
            }

            // Progress is element 0 of getSlotInfo(1) plus 256. Example: element 0 equal to 5
            // reports 261 here, then 260 after a rejected PIN, 514 on success, or 517 when
            // verifyPin2 throws.
            this.notifyStatus(listener, 2, slotInfo[0] + 256);
            boolean verified = false;

            try {
                verified = this.device.verifyPin2(1, pin);
            } catch (BluetoothException e) {
                this.notifyStatus(listener, 130, 517);
                ret = e.getErrorIndex();
                return ret;
            }

            this.notifyStatus(listener, 130, verified?514:slotInfo[0] + 256 - 1);
            if(!verified) {
                ret = 8;
                return ret;
            }
        } catch (BluetoothException e) {
            ret = e.getErrorIndex();
            return ret;
        }

        ret = 0;
        return ret;
    }

    @Override
    public synchronized int signData(String pin, int digestAlgo, byte[] data, ByteArrayOutputStream stream, SyncKeyInterface.CodeListener listener) {
        int ret;
        if(pin != null && data != null && stream != null) {
            if(this.device != null && this.device.isConnected2()) {
                try {
                    int[] slotInfo = this.device.getSlotInfo(1);
                    if(slotInfo[0] == 0) {
                        ret = 10;
                        return ret;
                    }

                    int[] slots = this.device.getSlotStatus(7);
                    if(slots.length == 0) {
                        ret = 11;
                        return ret;
                    }

                    int count = slots.length;
                    int i = 0;
                    boolean singleFlag = true;
                    int slotIndex;

                    while(true) {
                        if(i >= count) {
                            slotIndex = -1;
                            break;
                        }

                        slotIndex = slots[i];
                        int flags = this.device.getPublicKeyBits(slotIndex);
                        int type = this.device.getCertType(slotIndex);
                        if((flags & 1) == 1 || flags == 0) {
                            // singleFlag is cleared by any examined slot, chosen or not, that has
                            // bit 1 without bit 2 while digestAlgo is -2147483642, and it is never
                            // set back.
                            if(digestAlgo == -2147483642 && (flags & 1) == 1 && (flags & 2) != 2) {
                                singleFlag = false;
                            }

                            if(digestAlgo == -2147483642 && type == 3 || digestAlgo != -2147483642 && type != 3) {
                                try {
                                    ((AbstractSlotApi)this.device).readCertificate(slotIndex);
                                    // The certificate read only probes the slot; its bytes are
                                    // discarded and success selects this slot.
                                    break;
                                } catch (BluetoothException e) {
                                    Logger.warn(BankDeviceImpl.TAG, e.getLocalizedMessage());
                                }
                            }
                        }

                        ++i;
                    }

                    if(slotIndex == -1) {
                        ret = 12;
                        return ret;
                    }

                    this.notifyStatus(listener, 2, slotInfo[0] + 256);
                    boolean verified;

                    try {
                        verified = this.device.verifyPin2(1, pin);
                    } catch (BluetoothException e) {
                        this.notifyStatus(listener, 130, 517);
                        ret = e.getErrorIndex();
                        return ret;
                    }

                    if(!verified) {
                        this.notifyStatus(listener, 130, slotInfo[0] - 1 + 256);
                        ret = 8;
                        return ret;
                    }

                    this.notifyStatus(listener, 130, 514);
                    byte[] result;
                    // Example: digestAlgo -2147483642 with no examined slot having bit 1 alone
                    // sends data to decryptData; every other case uses encryptData on the chosen
                    // slot.
                    if(digestAlgo == -2147483642 && singleFlag) {
                        result = this.device.decryptData(slotIndex, digestAlgo, data);
                    } else {
                        result = this.device.encryptData(slotIndex, digestAlgo, data);
                    }

                    // Starts at 1 so a failed stream write returns 1 instead of 0.
                    ret = 1;
                    try {
                        stream.write(result);
                        ret = 0;
                    } catch (IOException e) {
                    }

                    return ret;
                } catch (BluetoothException e) {
                    ret = e.getErrorIndex();
                    return ret;
                }
            } else {
                ret = 4;
                return ret;
            }
        } else {
            ret = 3;
            return ret;
        }
    }

    @Override
    public synchronized int decryptData(String pin, String userPin, int digestAlgo, byte[] data, ByteArrayOutputStream stream, SyncKeyInterface.CodeListener listener) {
        int value;
        if(pin != null && userPin != null && data != null && stream != null) {
            if(this.device != null && this.device.isConnected2()) {
                try {
                    int[] slotInfo = this.device.getSlotInfo(1);
                    if(slotInfo[0] == 0) {
                        value = 10;
                        return value;
                    }

                    int[] slots = this.device.getSlotStatus(7);
                    if(slots.length == 0) {
                        value = 11;
                        return value;
                    }

                    int slotIndex = -1;
                    for(int candidate : slots) {
                        int flags = this.device.getPublicKeyBits(candidate);
                        if((flags & 2) == 2 || flags == 0) {
                            int type = this.device.getCertType(candidate);
                            if(digestAlgo == -2147483642 && type == 3 || digestAlgo != -2147483642 && type != 3) {
                                try {
                                    ((AbstractSlotApi)this.device).readCertificate(candidate);
                                    slotIndex = candidate;
                                    break;
                                } catch (BluetoothException e) {
                                    Logger.warn(BankDeviceImpl.TAG, e.getLocalizedMessage());
                                }
                            }
                        }
                    }

                    if(slotIndex == -1) {
                        value = 12;
                        return value;
                    }

                    ((AbstractSlotApi)this.device).readCertificate(slotIndex);
                    // The chosen certificate is read again just above; a failure there returns
                    // through the outer catch before any progress is reported.
                    this.notifyStatus(listener, 2, slotInfo[0] + 256);
                    boolean verified;

                    try {
                        verified = this.device.verifyPin2(1, userPin);
                    } catch (BluetoothException e) {
                        this.notifyStatus(listener, 130, 517);
                        value = e.getErrorIndex();
                        return value;
                    }

                    if(!verified) {
                        this.notifyStatus(listener, 130, slotInfo[0] - 1 + 256);
                        value = 8;
                        return value;
                    }

                    this.notifyStatus(listener, 130, 514);
                    // Code 1 with 513 marks the start of the exportCertificate step, which
                    // finishes with a code 129 report.
                    this.notifyStatus(listener, 1, 513);
                    String message;

                    try {
                        // UTF-8 support is required of every Java platform, so the fallback to the
                        // default charset is not reached in practice.
                        message = new String(data, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Logger.info(BankDeviceImpl.TAG, e.getLocalizedMessage());
                        message = new String(data);
                    }

                    try {
                        byte[] signature = this.device.exportCertificate(slotIndex, digestAlgo, message, pin);
                        this.notifyStatus(listener, 129, 514);
                        value = 1;
                        try {
                            stream.write(signature);
                            value = 0;
                        } catch (IOException e) {
                        }

                        return value;
                    } catch (BluetoothException e) {
                        // Two specific device error codes get their own progress values, 516 and
                        // 515, and every other error reports 517; the return value is the error
                        // index in all three cases.
                        if(e.getErrorCode() == -530485255) {
                            this.notifyStatus(listener, 129, 516);
                        } else if(e.getErrorCode() == -530485256) {
                            this.notifyStatus(listener, 129, 515);
                        } else {
                            this.notifyStatus(listener, 129, 517);
                        }

                        value = e.getErrorIndex();
                        return value;
                    }
                } catch (BluetoothException e) {
                    value = e.getErrorIndex();
                    return value;
                }
            } else {
                value = 4;
                return value;
            }
        } else {
            value = 3;
            return value;
        }
    }

    @Override
    public synchronized int changePin(String oldPin, String newPin, SyncKeyInterface.CodeListener listener) {
        int ret;
        if(oldPin != null && newPin != null) {
            if(this.device != null && this.device.isConnected2()) {
                try {
                    int[] slotInfo = this.device.getSlotInfo(1);
                    if(slotInfo[0] == 0) {
                        ret = 10;
                        return ret;
                    }

                    this.notifyStatus(listener, 3, slotInfo[0] + 256);
                    if(this.device.changePin2(1, oldPin, newPin)) {
                        this.notifyStatus(listener, 131, 514);
                        ret = 0;
                        return ret;
                    }

                    this.notifyStatus(listener, 131, slotInfo[0] - 1 + 256);
                    ret = 8;
                } catch (BluetoothException e) {
                    // This catch also covers getSlotInfo, so a failure before code 3 is sent still
                    // reports code 131 with the same mapping as decryptData.
                    if(e.getErrorCode() == -530485255) {
                        this.notifyStatus(listener, 131, 516);
                    } else if(e.getErrorCode() == -530485256) {
                        this.notifyStatus(listener, 131, 515);
                    } else {
                        this.notifyStatus(listener, 131, 517);
                    }

                    ret = e.getErrorIndex();
                    return ret;
                }

                return ret;
            } else {
                ret = 4;
                return ret;
            }
        } else {
            ret = 3;
            return ret;
        }
    }

    @Override
    public synchronized int exportCert(String userPin, String targetDn, boolean insertIssuerAndSN, int slotIndex, int encKeyIndex, int digestAlgo, ByteArrayOutputStream stream) {
        if(this.device == null) {
            return 4;
        }
        try {
            BaseDevice.ConnectInfo info = this.device.generateKeypair(slotIndex, 2, encKeyIndex);
            byte[] p10 = EsUtils.generateP10Request(info.key, targetDn, insertIssuerAndSN);
            // The key pair is generated before this check, so a rejected PIN returns 8 after
            // generation has already happened.
            if(!this.device.verifyPin2(1, userPin)) {
                return 8;
            }
            byte[] signed = this.device.encryptData(info.getOffset(), digestAlgo, p10);
            byte[] completeP10 = EsUtils.generateCompleteP10(p10, signed, digestAlgo);
            if(completeP10 != null) {
                stream.write(completeP10);
                return 0;
            }
        } catch (BluetoothException e) {
            return e.getErrorIndex();
        } catch (IOException e) {
        }

        return 3;
    }

    @Override
    public synchronized int verifySignature(byte[] certData) {
        int ret;
        if(this.device == null) {
            return 4;
        }
        try {
            ((AbstractSlotApi)this.device).writeCertificateWithoutIndex(certData);
            ret = 0;
        } catch (BluetoothException e) {
            ret = e.getErrorIndex();
        }

        return ret;
    }

    @Override
    public void setDataListener(KeyCommon.DataListener listener) {
        if(!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }

    }

    @Override
    public int getVersion() {
        // Returns the device state, which isConnected compares with 2, or 0 when no device is set.
        return this.device == null?0:this.device.getState();
    }

    /**
     * Imports through importSignedKeyPair; needs only a set device and returns 0 or the thrown
     * error index.
     */
    public int writeDataChecked(String data, int slotIndex, int position, byte[] privateKey) {
        int errorIndex;
        if(this.device == null) {
            return 4;
        }
        try {
            this.device.importSignedKeyPair(data, slotIndex, position, privateKey);
            errorIndex = 0;
        } catch (BluetoothException e) {
            errorIndex = e.getErrorIndex();
        }

        return errorIndex;
    }

    @Override
    public int encryptData(String data, int slotIndex, int position, byte[] privateKey, ByteArrayOutputStream stream) {
        // Holds exactly when a device is set and connected.
        if(this.device != null && (this.device == null || this.device.isConnected2())) {
            int ret;
            if(privateKey != null && stream != null) {
                try {
                    Logger.info(TAG, "start asymEncrypt");
                    byte[] result = this.device.importKey(data, slotIndex, position, privateKey);
                    stream.write(result);
                } catch (BluetoothException e) {
                    Logger.info(TAG, "asymEncrypt failed");
                    ret = e.getErrorIndex();
                    return ret;
                } catch (IOException e) {
                    Logger.info(TAG, "asymEncrypt failed");
                    ret = 3;
                    return ret;
                }

                Logger.info(TAG, "asymEncrypt success");
                ret = 0;
                return ret;
            } else {
                return 3;
            }
        } else {
            return 4;
        }
    }

    /**
     * Uses the same slot search and PIN check as decryptData, but the device work runs through
     * executeAsync. This thread then blocks on a BlockingWaiter until WriteCallback stores the
     * result code, holding the instance monitor the whole time. AsyncStreamTask calls it from a
     * background thread with its callback as the listener.
     */
    public synchronized int encryptWithSlot(String userPin, String pin, int digestAlgo, byte[] dataToSign, ByteArrayOutputStream stream, SyncKeyInterface.CodeListener listener) {
        int ret;
        if(userPin != null && pin != null && dataToSign != null && stream != null) {
            if(this.device != null && this.device.isConnected2()) {
                try {
                    int[] slotInfo = this.device.getSlotInfo(1);
                    if(slotInfo[0] == 0) {
                        ret = 10;
                        return ret;
                    }

                    int[] slots = this.device.getSlotStatus(7);
                    if(slots.length == 0) {
                        ret = 11;
                        return ret;
                    }

                    int count = slots.length;
                    int i = 0;
                    int slotIndex;

                    while(true) {
                        if(i >= count) {
                            slotIndex = -1;
                            break;
                        }

                        slotIndex = slots[i];
                        int flags = this.device.getPublicKeyBits(slotIndex);
                        if((flags & 2) == 2 || flags == 0) {
                            int type = this.device.getCertType(slotIndex);
                            if(digestAlgo == -2147483642 && type == 3 || digestAlgo != -2147483642 && type != 3) {
                                try {
                                    ((AbstractSlotApi)this.device).readCertificate(slotIndex);
                                    break;
                                } catch (BluetoothException e) {
                                    Logger.warn(BankDeviceImpl.TAG, e.getLocalizedMessage());
                                }
                            }
                        }

                        ++i;
                    }

                    if(slotIndex == -1) {
                        ret = 12;
                        return ret;
                    }

                    ((AbstractSlotApi)this.device).readCertificate(slotIndex);
                    this.notifyStatus(listener, 2, slotInfo[0] + 256);
                    boolean verified;

                    try {
                        verified = this.device.verifyPin2(1, pin);
                    } catch (BluetoothException e) {
                        this.notifyStatus(listener, 130, 517);
                        ret = e.getErrorIndex();
                        return ret;
                    }

                    if(verified) {
                        this.notifyStatus(listener, 130, 514);
                        this.notifyStatus(listener, 1, 513);
                        String message;

                        try {
                            message = new String(dataToSign, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            Logger.info(BankDeviceImpl.TAG, e.getLocalizedMessage());
                            message = new String(dataToSign);
                        }

                        // The callback stores its result code here and releases the waiter.
                        int[] outcome = {1};
                        BlockingWaiter waiter = new BlockingWaiter();
                        this.device.executeAsync(slotIndex, digestAlgo, message, userPin, new WriteCallback(this, stream, outcome, listener, waiter));
                        // Released by WriteCallback.notifyWaiters, which runs on every onData path
                        // after outcome[0] is written.
                        waiter.await();
                        return outcome[0];
                    }

                    // A rejected PIN reports progress one below the starting value and returns 8.
                    this.notifyStatus(listener, 130, slotInfo[0] - 1 + 256);
                    ret = 8;
                    return ret;
                } catch (BluetoothException e) {
                    ret = e.getErrorIndex();
                    return ret;
                }
            } else {
                ret = 4;
                return ret;
            }
        } else {
            ret = 3;
            return ret;
        }
    }

    public void setTimeout(int timeout) {
        // Affects the next writeData mode 2 scan only; isScanReady keeps using DEFAULT_TIMEOUT and
        // the value is not range checked.
        this.timeout = timeout;
    }

    @Override
    public void removeDataListener(KeyCommon.DataListener listener) {
        if(this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }

    }

    /**
     * Uses writeKeyRaw, unlike writeDataChecked's writeKey, and checks only that a device is set.
     */
    public int writeDataInternal(String data, int slotIndex, int position, byte[] privateKey) {
        int errorIndex;
        if(this.device == null) {
            return 4;
        }
        try {
            this.device.importKeyPair(data, slotIndex, position, privateKey);
            errorIndex = 0;
        } catch (BluetoothException e) {
            errorIndex = e.getErrorIndex();
        }

        return errorIndex;
    }

    @Override
    public boolean isConnected() {
        // True only with a set device whose state is 2, since getVersion returns 0 without a
        // device.
        return this.getVersion() == 2;
    }

    @Override
    public int getDeviceCount() {
        // Reports the connected device's type, or 0 when none is connected.
        return this.device != null && this.device.isConnected2()?this.device.getType():0;
    }

    /**
     * Returns the current device, which writeData, sendToDevice and getStatus may replace or
     * clear.
     */
    public BaseDevice getConnection() {
        return this.device;
    }

    public int getTimeout() {
        return this.timeout;
    }
}
