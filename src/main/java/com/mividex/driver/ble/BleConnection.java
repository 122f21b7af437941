/*
 * Manages one Bluetooth LE GATT link to a device: connecting with time budgets and retries,
 * optional bonding, detecting which of several service layouts the device offers, and moving data
 * through it. connect() resets session state, registers a pairing receiver and posts the GATT
 * connect to the main thread. The static hook methods then set flags or post follow-up tasks to
 * the main thread or to one worker thread shared by all instances. Blocking methods such as send,
 * createBond, checkEsConfig and readFfc1 queue a GATT request and then poll in short sleeps for a
 * flag or counter to change, holding the calling thread for up to seconds. Received bytes land in
 * a 4096-byte ring buffer through writeBuffer and are drained by read; a session ends in
 * onDisconnected, which clears connectId and closes the GATT.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.mividex.driver.util.ByteUtils;
import com.mividex.driver.util.Logger;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

/**
 * Instances are independent except for adapter, workHandler and connectIdCounter, which are static
 * and shared by every connection.
 */
public class BleConnection {
    static final String TAG = BleConnection.class.getSimpleName();
    /**
     * Shared by all instances and replaced by each constructor call with the adapter from
     * BleDeviceManager; while it is null, connect, readCharacteristic, enableNotification and
     * disconnectGatt refuse to act on the link.
     */
    static BluetoothAdapter adapter = null;
    /**
     * Handler on the single HandlerThread started in the static block; because every instance
     * posts to it, ConnectTask, CharacteristicLookupTask and RetryTask from all connections run
     * one at a time in posting order.
     */
    public static final Handler workHandler;
    /**
     * Incremented by each connect() so every session gets a new non-zero id; a connectId of 0
     * marks a session that has already ended.
     */
    private static int connectIdCounter;
    public static final UUID CLIENT_CONFIG_UUID;
    /**
     * Armed by disconnectGatt to fire DisconnectTimeoutTask after 2000 ms; onTimerCanceled drops
     * the reference.
     */
    Timer disconnectTimer;
    /**
     * Registered in connect() and unregistered, then nulled, by onConnected or onDisconnected; the
     * null checks there keep it from being unregistered twice.
     */
    private BroadcastReceiver pairingReceiver;
    ConnectListener dataListener;
    StatusListener statusListener;
    /**
     * Ceiling for reconnectCount in checkConnection: at 5 or more no further reconnect is started.
     */
    private final int retryLimit;
    String address;
    BluetoothGatt gatt;
    /**
     * Guards onConnected and onDisconnected so the connectId test and the state changes that
     * follow happen as one step.
     */
    private final Object stateLock;
    /**
     * -1 while an attempt is pending, 2 after onConnected, 0 after a drop or onDisconnected; these
     * match BluetoothProfile STATE_CONNECTED and STATE_DISCONNECTED, and isNotConnected requires
     * 2.
     */
    int connectionState;
    /**
     * Main-looper handler used for GattConnectTask, DisconnectTask and the delayed
     * DiscoverServicesTask.
     */
    Handler mainHandler;
    UUID SERVICE_FE7D_UUID;
    private UUID CHAR_6DAA_UUID;
    private UUID CHAR_8841_UUID;
    UUID CHAR_1E4D_UUID;
    UUID CHAR_8841_RX_UUID;
    private UUID SERVICE_FE7D_ALT_UUID;
    UUID CHAR_1E4D_617_UUID;
    UUID CHAR_8841_BB4_UUID;
    UUID CHAR_1E4D_616_UUID;
    UUID CHAR_8841_BB3_UUID;
    UUID SERVICE_FFC1_UUID;
    UUID CHAR_FFC4_UUID;
    UUID CHAR_FFC2_UUID;
    UUID CHAR_FFC3_UUID;
    UUID CHAR_FFC1_UUID;
    private UUID DEVICE_INFO_SERVICE_UUID;
    UUID FIRMWARE_REVISION_UUID;
    UUID SOFTWARE_REVISION_UUID;
    UUID SERVICE_3046_UUID;
    UUID CHAR_3046_FFC1_UUID;
    UUID CHAR_3046_FFC3_UUID;
    UUID CHAR_3046_FFC2_UUID;
    UUID CHAR_3046_FFC4_UUID;
    /**
     * Set by onFirmwareRead and onSoftwareRead; the version getters poll these flags and clear
     * them again after a hit.
     */
    boolean firmwareReady;
    boolean softwareReady;
    String firmwareVersion;
    String softwareVersion;
    BleConnectionHandle connectionHandle;
    public int connectId;
    /**
     * True for the duration of sendData inside send().
     */
    boolean sending;
    /**
     * Acknowledgement counters that this class only reads: sendData and sendConfigData take a
     * snapshot before writing and treat any later change as the device's acknowledgement.
     */
    int partAckCount;
    int configAckCount;
    /**
     * While true, send() holds off for up to about 500 ms before writing.
     */
    boolean heartbeatSending;
    boolean configWritten;
    boolean notifyEnabled;
    Object dataLock;
    /**
     * Set by releaseConnection after a connect timeout; cleared by each connect().
     */
    boolean connectAborted;
    /**
     * Asks checkConnection to start ReconnectTask after a drop; set there or by createBond just
     * before it disconnects.
     */
    boolean reconnecting;
    /**
     * Overall budget in ms, counted from connectStartTime, after which checkConnection stops
     * retrying; connect() passes 20000.
     */
    int connectTimeout;
    /**
     * True while a ReconnectTask thread runs; afterReconnect clears it, and checkConnection starts
     * no second one meanwhile.
     */
    boolean reconnectInProgress;
    boolean disconnectedFlag;
    /**
     * checkEsConfig waits for configReadSignal, then requires configReadDone and reads the first
     * three bytes of configData; this class itself only clears configReadDone and never fills
     * configData.
     */
    boolean configReadDone;
    boolean configReadSignal;
    byte[] configData;
    /**
     * readFfc1 clears both flags and waits for either one; neither is set true inside this class.
     */
    boolean ffc1ReadDone;
    boolean ffc1ReadFailed;
    int keyType;
    /**
     * Set by checkEsConfig when configData[1] is above 3; createBond reconnects when the config
     * read succeeds but this stays false.
     */
    boolean longKeyFlag;
    boolean configFlagOne;
    boolean ackReceived;
    boolean bondDone;
    /**
     * Derived by checkEsConfig from configData[2]: 2 when that byte is 4, otherwise 1; returned by
     * getKeyType.
     */
    byte keyTypeValue;
    /**
     * Replaced by connect() for each session because onDisconnected cancels it, and a cancelled
     * java.util.Timer cannot schedule again.
     */
    private Timer heartbeatTimer;
    /**
     * Must stay a power of two for the mask in writeBuffer, and equal to 4096 because read() masks
     * with the literal 0xfff.
     */
    private final int READ_BUFFER_SIZE;
    /**
     * Running counters, not indexes: their difference is the number of unread bytes, and each is
     * masked to find its slot.
     */
    private int readPos;
    private int writePos;
    private byte[] readBuffer;
    boolean rssiReceived;
    byte[] lastPacket;
    int lastStatusA;
    /**
     * Reconnects used in this session; onConnected and onDisconnected set it to Integer.MAX_VALUE
     * so checkConnection never reconnects once a session is established or over.
     */
    int reconnectCount;
    int connectSuccessCount;
    /**
     * Switched on per attempt by connectWithTimeout and off by disconnectGatt, onConnected and
     * onDisconnected, so a deliberate or final disconnect is not retried.
     */
    boolean autoReconnect;
    /**
     * Start of the session, reset only by connect(), so all reconnect attempts share one time
     * budget.
     */
    private long connectStartTime;
    /**
     * Added to connectTimeout in checkConnection; connect() resets it to 0.
     */
    long connectTimeoutExtra;
    long configTimeout;
    long bondTimeout;
    /**
     * Set once createBond sees bonding begin; checkConnection does not auto-reconnect a bonded
     * attempt.
     */
    boolean bonded;
    int mtuValue;
    /**
     * Created once per instance and bound to this connection.
     */
    final BluetoothGattCallback gattCallback;
    boolean closed;
    int scanTimeout;
    int lastError;
    int statusCode;
    Context context;
    
    static {
        // Runs once when the class loads, so one worker thread serves every BleConnection.
        final HandlerThread workThread = new HandlerThread((BleConnection.class.getName()));
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        BleConnection.connectIdCounter = 0;
        // The pattern always matches a four-character literal, so this builds the standard Client
        // Characteristic Configuration Descriptor UUID 00002902-0000-1000-8000-00805f9b34fb that
        // enableNotification writes to.
        CLIENT_CONFIG_UUID = "2902".matches(".{4}") ? UUID.fromString("0000" + "2902" + "-0000-1000-8000-00805f9b34fb") : null;
    }
    
    public BleConnection(Context context) {
        this.retryLimit = 5;
        this.address = null;
        this.gatt = null;
        this.stateLock = new Object();
        this.connectionState = -1;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Several UUID fields repeat a value, such as SERVICE_FE7D_UUID and SERVICE_FE7D_ALT_UUID,
        // or CHAR_8841_UUID, CHAR_8841_RX_UUID and CHAR_8841_BB3_UUID, so lookups under different
        // names match the same service or characteristic.
        this.SERVICE_FE7D_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
        this.CHAR_6DAA_UUID = UUID.fromString("49535343-6DAA-4D02-ABF6-19569ACA69FE");
        this.CHAR_8841_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
        this.CHAR_1E4D_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
        this.CHAR_8841_RX_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
        this.SERVICE_FE7D_ALT_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
        this.CHAR_1E4D_617_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249617");
        this.CHAR_8841_BB4_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB4");
        this.CHAR_1E4D_616_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
        this.CHAR_8841_BB3_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
        this.SERVICE_FFC1_UUID = UUID.fromString("0000FFC1-0000-1000-8000-00805f9b34fb");
        this.CHAR_FFC4_UUID = UUID.fromString("0000FFC4-0000-1000-8000-00805f9b34fb");
        this.CHAR_FFC2_UUID = UUID.fromString("0000FFC2-0000-1000-8000-00805f9b34fb");
        this.CHAR_FFC3_UUID = UUID.fromString("0000FFC3-0000-1000-8000-00805f9b34fb");
        this.CHAR_FFC1_UUID = UUID.fromString("0000FFC1-0000-1000-8000-00805f9b34fb");
        this.DEVICE_INFO_SERVICE_UUID = UUID.fromString("180a-0000-1000-8000-00805f9b34fb");
        this.FIRMWARE_REVISION_UUID = UUID.fromString("2a26-0000-1000-8000-00805f9b34fb");
        this.SOFTWARE_REVISION_UUID = UUID.fromString("2a28-0000-1000-8000-00805f9b34fb");
        this.SERVICE_3046_UUID = UUID.fromString("3046FFC1-dac4-457f-afda-f2ad97f48a43");
        this.CHAR_3046_FFC1_UUID = UUID.fromString("3046FFC1-dac4-457f-afda-f2ad97f48a43");
        this.CHAR_3046_FFC3_UUID = UUID.fromString("3046FFC3-dac4-457f-afda-f2ad97f48a43");
        this.CHAR_3046_FFC2_UUID = UUID.fromString("3046FFC2-dac4-457f-afda-f2ad97f48a43");
        this.CHAR_3046_FFC4_UUID = UUID.fromString("3046FFC4-dac4-457f-afda-f2ad97f48a43");
        this.firmwareReady = false;
        this.softwareReady = false;
        this.firmwareVersion = "";
        this.softwareVersion = "";
        this.connectionHandle = null;
        this.connectId = 0;
        this.sending = false;
        this.partAckCount = 0;
        this.configAckCount = 0;
        this.heartbeatSending = false;
        this.configWritten = false;
        this.notifyEnabled = false;
        this.dataLock = new Object();
        this.connectAborted = false;
        this.reconnecting = false;
        this.connectTimeout = 0;
        this.reconnectInProgress = false;
        this.disconnectedFlag = false;
        this.configReadDone = false;
        this.configReadSignal = false;
        // Twenty bytes; checkEsConfig reads indexes 0 to 2.
        this.configData = new byte[20];
        this.ffc1ReadDone = false;
        this.ffc1ReadFailed = false;
        this.keyType = 0;
        this.longKeyFlag = false;
        this.configFlagOne = false;
        this.ackReceived = false;
        this.bondDone = false;
        this.keyTypeValue = 0;
        this.heartbeatTimer = new Timer();
        this.READ_BUFFER_SIZE = 4096;
        this.readPos = 0;
        this.writePos = 0;
        // Ring storage for received bytes, sized by READ_BUFFER_SIZE; also the lock object for
        // read and resetReadPosition.
        this.readBuffer = new byte[4096];
        this.rssiReceived = false;
        this.lastPacket = new byte[256];
        this.lastStatusA = 0;
        this.reconnectCount = 0;
        this.connectSuccessCount = 0;
        this.autoReconnect = true;
        this.connectStartTime = SystemClock.elapsedRealtime();
        this.connectTimeoutExtra = 0L;
        this.configTimeout = 50000L;
        this.bondTimeout = 15000L;
        this.bonded = false;
        this.mtuValue = 1;
        this.gattCallback = new BleGattCallback(this);
        this.closed = false;
        this.scanTimeout = 60;
        this.lastError = 0;
        this.statusCode = 0;
        this.context = context;
        // The adapter is static, so every instance uses the one fetched by the most recent
        // constructor call.
        this.connectionHandle = new BleConnectionHandle(this.context);
        adapter = BleDeviceManager.getInstance(this.context).getBluetoothAdapter();
        this.reconnectCount = 0;
        this.connectionState = -1;
    }
    
    // createBond 通过反射调用
    private static boolean createBondReflect(final BluetoothDevice device) {
        try {
            // Reflection path for platform levels without the public BluetoothDevice.createBond();
            // any exception is logged and reported as false.
            final Method bondMethod = device.getClass().getMethod("createBond", (Class<?>[]) new Class[0]);
            if (bondMethod == null) {
                return false;
            }
            return ((Boolean)bondMethod.invoke(device, new Object[0])).booleanValue();
        }
        catch (Exception ex) {
            
            Logger.error("An exception occurred while creating bond" , ex.getMessage());
        }
        
        return false;
    }
    
    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
    
    static boolean refreshGatt(BluetoothGatt gatt) {
        
        if (gatt == null) {
            return false;
        }
        
        try {
            // refresh is looked up by name because it is not part of the public BluetoothGatt API;
            // any failure, including a missing method, yields false.
            Method refreshMethod = gatt.getClass().getMethod("refresh" , new Class[0]);
            if (refreshMethod == null) {
                return false;
            }else{
                
                return (boolean)refreshMethod.invoke(gatt, new Object[0]);
            }
        }
        catch (Exception ex) {
            
            Logger.info("An exception occurred while refreshing device", ex.getMessage());
        }
        
        return false;
    }
    
    private boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        
        // The platform result only says whether the read was queued; the value arrives later
        // through the GATT callback.
        if (BleConnection.adapter == null || this.gatt == null) {
            Logger.warn(BleConnection.TAG, "BluetoothAdapter not initialized");
            return false;
        }else{
            
            return this.gatt.readCharacteristic(characteristic);
        }
    }
    
    /**
     * Writes dataSize bytes of writeData in parts to the data characteristic of the service layout
     * the device offers, returning true only when every part was accepted. Long layouts
     * (isLongUuid) use FFC1 in the FFC1 or 3046 service, falling back to BB3 in the FE7D service,
     * with 20-byte parts paced by acknowledgements; otherwise the FE7D service's 8841
     * characteristic gets 18-byte parts paced by time. For example 45 bytes go out as 20, 20, 5 or
     * as 18, 18, 9.
     */
    private boolean sendData(byte[] writeData, int dataSize) {
        
        List<BluetoothGattService> services = getServices();
        BluetoothGattCharacteristic writeChar = null;
        if (services == null) {
            return false;
        }else{
            
            // Null data, data shorter than dataSize, or no matching characteristic all end at the
            // final return false; a dataSize of 0 with a characteristic found writes nothing and
            // returns true.
            if (writeData != null && writeData.length >= dataSize) {
                boolean isLong = false;
                if (isLongUuid()) {
                    
                    isLong = true;
                    for (BluetoothGattService service : services) {
                        
                        if (service.getUuid().equals(this.SERVICE_FFC1_UUID) || service.getUuid().equals(this.SERVICE_3046_UUID)) {
                            
                            final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                            for (BluetoothGattCharacteristic characteristic : characteristics) {
                                
                                if (characteristic.getUuid().equals(this.CHAR_FFC1_UUID) || characteristic.getUuid().equals(this.CHAR_3046_FFC1_UUID)) {
                                    
                                    writeChar = characteristic;
                                    // This break leaves only the characteristic loop; the service
                                    // loop continues, so a later matching service replaces the
                                    // choice.
                                    break;
                                }
                            }
                        }
                    }
                    
                    // Fallback for long layouts that expose only the FE7D service.
                    if (writeChar == null) {
                        
                        for (BluetoothGattService service2 : services) {
                            
                            if (service2.getUuid().equals(this.SERVICE_FE7D_ALT_UUID)) {
                                
                                final List<BluetoothGattCharacteristic> characteristics3 = service2.getCharacteristics();
                                for (BluetoothGattCharacteristic characteristic3 : characteristics3) {
                                    
                                    if (characteristic3.getUuid().equals(this.CHAR_8841_BB3_UUID)) {
                                        
                                        writeChar = characteristic3;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                else if(hasFe7dService()){
                    
                    // Short layout: hasFe7dService confirmed the 6DAA or 8841 characteristic, and
                    // the 8841 one is the write target.
                    for (BluetoothGattService service2 : services) {
                        
                        if (service2.getUuid().equals(this.SERVICE_FE7D_UUID)) {
                            
                            final List<BluetoothGattCharacteristic> characteristics2 = service2.getCharacteristics();
                            for (final BluetoothGattCharacteristic characteristic2 : characteristics2) {
                                
                                if (characteristic2.getUuid().equals(this.CHAR_8841_RX_UUID)) {
                                    
                                    writeChar = characteristic2;
                                    break;
                                }
                            }
                        }
                    }
                }
                
                if (writeChar != null) {
                    
                    String HEXStr = ByteUtils.toHex(writeData, 0, dataSize);
                    Logger.info(BleConnection.TAG, "Send " + HEXStr + " @" + SystemClock.elapsedRealtime());
                    // Parts count as acknowledged by how far partAckCount has moved past this
                    // snapshot, so the counter must only grow during a send.
                    int partNumber = this.partAckCount;
                    int index = 0;
                    // Counts parts written so far in long mode; it is 1 while the first part is
                    // handled.
                    int partLimit = 0;
                    while (index < dataSize) {
                        
                        //发送数据
                        int partPackSize = dataSize - index;
                        if (isLong) {
                            
                            if (partPackSize > 20) {
                                partPackSize = 20;
                            }
                        }else{
                            if (partPackSize > 18) {
                                
                                partPackSize = 18;
                            }
                        }
                        
                        // A fresh array per part, so setValue never carries bytes left from a
                        // previous part.
                        final byte[] partBytes = new byte[partPackSize];
                        System.arraycopy(writeData, index, partBytes, 0, partPackSize);
                        index += partPackSize;
                        writeChar.setValue(partBytes);
                        // Property bit 0x4 is PROPERTY_WRITE_NO_RESPONSE. BleParams.getWriteType()
                        // returning true forces acknowledged writes even when the characteristic
                        // allows unacknowledged ones.
                        if ((writeChar.getProperties() & 0x4) != 0x0 && !BleParams.getWriteType()) {
                            
                            // BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                            writeChar.setWriteType(1);
                        }else{
                            // BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                            writeChar.setWriteType(2);
                        }
                        
                        if (isLong) {
                            
                            // Budget of 500 one-millisecond sleeps, so each acknowledgement wait
                            // lasts at least about 500 ms before the send gives up.
                            int remainPack = 500;
                            partLimit++;
                            Logger.info(BleConnection.TAG, "Send part%d" + partLimit + " at offset " + (index - partPackSize) + " @" + SystemClock.elapsedRealtime());
                            if (partLimit == 1) { //第一次发送data
                                
                                boolean writePartSuccess = false;
                                // Only the first long-mode part is retried, up to three times 100
                                // ms apart; later parts fail on the first refused write.
                                for(int retryWrite = 0; retryWrite < 3; retryWrite++){
                                    
                                    if(writeCharacteristic(writeChar)){
                                        
                                        writePartSuccess = true;
                                        break;
                                    }
                                    Logger.info(BleConnection.TAG, "Send try failed, offset " + (index - partPackSize) + " @" + SystemClock.elapsedRealtime());
                                    try {
                                       
                                        Thread.sleep(100L);
                                    }
                                    catch (InterruptedException ex2) {
                                      
                                        ex2.printStackTrace();
                                    }
                                }
                                if (!writePartSuccess) {
                                    
                                    Logger.info(BleConnection.TAG, "Send failed, offset " + (index - partPackSize) + " @" + SystemClock.elapsedRealtime());
                                    return false;
                                }
                               
                                // 等待第一包的写入确认，最多约 500ms
                                while (remainPack > 0 && this.partAckCount - partNumber <= 0) {
                                    try {
                                        
                                        Thread.sleep(1L);
                                    }
                                    catch (InterruptedException ex5) {
                                       
                                        ex5.printStackTrace();
                                    }
                                    remainPack--;
                                }
                                //超时的处理
                                if (remainPack <= 0) {
                                    
                                    Logger.info(BleConnection.TAG, "Send failed at part%d " + (index - partPackSize) + " @" + SystemClock.elapsedRealtime());
                                    return false;
                                }
                               
                            }
                            else {
                                //不是第一包的情况
                                // 等待之前的包都被确认，最多只允许一包未确认
                                while (remainPack > 0 && this.partAckCount - partNumber < partLimit - 1) {
                                   
                                    try {
                                        Thread.sleep(1L);
                                    }
                                    catch (InterruptedException ex3) {
                                       
                                        ex3.printStackTrace();
                                    }
                                    remainPack--;
                                }
                                
                                // Reached after waiting until partAckCount - partNumber is at
                                // least partLimit - 1; with partLimit 3 that means two
                                // acknowledgements, so parts 1 and 2 are confirmed before part 3
                                // is written, while part 2 needs only the one the first-part wait
                                // already ensured.
                                if (remainPack <= 0) {
                                    
                                    Logger.info(BleConnection.TAG, "Send failed at part%d " + (index - partPackSize) + " @" + SystemClock.elapsedRealtime());
                                    return false;
                                }
                                // isLong is always true here. The extra BleParams delay applies
                                // only to parts after the first, once the previous part is
                                // acknowledged.
                                if (isLong) {
                                    
                                    final int sendDelay = BleParams.getDelay(); 
                                    if (sendDelay > 0) {
                                        
                                        try {
                                          
                                            Thread.sleep(sendDelay);
                                        }
                                        catch (InterruptedException ex4) {
                                            
                                            ex4.printStackTrace();
                                        }
                                    }
                                }
                                if (!writeCharacteristic(writeChar)) {
                                    
                                    Logger.info(BleConnection.TAG, "Send failed, offset " + (index - partPackSize) + " @" + SystemClock.elapsedRealtime());
                                    return false;
                                }
                            }
                        }
                        else {
                            
                            //单包长是没有确认的
                            boolean writeSuccess = false;
                            // Short mode retries each part up to three times, 100 ms apart, and
                            // never waits for an acknowledgement.
                            for (int retryWrite = 0; retryWrite < 3; ++retryWrite) {
                                
                                if (writeCharacteristic(writeChar)) {
                                   
                                    writeSuccess = true;
                                    break;
                                }
                                Logger.info(BleConnection.TAG, "Send try failed, offset " + index + " @" + SystemClock.elapsedRealtime());
                                try {
                                    Thread.sleep(100L);
                                }
                                catch (InterruptedException ex6) {
                                    ex6.printStackTrace();
                                }
                            }
                            
                            if (!writeSuccess) {
                                
                                Logger.info(BleConnection.TAG, "Send failed, offset " + index + " @" + SystemClock.elapsedRealtime());
                                return false;
                            }
                        }
                        if (!isLong) {
                
                            // 按包长度等待，约 2.6ms 每字节
                            try {
                                // Multiplying by 2662 and shifting right by 10 scales by
                                // 2662/1024, so an 18-byte part sleeps 47916 >> 10 = 46 ms and a
                                // 5-byte part 13310 >> 10 = 12 ms.
                                Thread.sleep(partPackSize * 2662 >> 10);
                            }
                            catch (InterruptedException ex7) {
                                ex7.printStackTrace();
                            }
                        }
                    }
                    Logger.info(BleConnection.TAG, "SendDataSub return true " + SystemClock.elapsedRealtime());
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Logs the target UUID at error level before each write; the return value only reports whether
     * the platform queued the write.
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        
        if (this.gatt == null) {
            
            Logger.info(BleConnection.TAG, "mBluetoothGatt is null, write characteristic failed");
            return false;
        }
        else{
            
            Log.e(BleConnection.TAG, characteristic.getUuid().toString());
            return this.gatt.writeCharacteristic(characteristic);
        }
    }
    
    /**
     * Writes the first 10 bytes of writeConfigData to the config characteristic, FFC2 in the FFC1
     * or 3046 service or else BB4 in the FE7D service, then waits for configAckCount to change.
     * Result codes: 1 no services, 2 no characteristic, 3 write refused, 11 no acknowledgement in
     * about 500 ms, 0 success; 4 remains when an exception escapes, such as from an array shorter
     * than 10 bytes.
     */
    private boolean sendConfigData(byte[] writeConfigData) {
        // 0 表示成功，其余为失败原因
        int result = 4;
        try {
            final List<BluetoothGattService> services = this.getServices();
            BluetoothGattCharacteristic configChar = null;
            if (services != null) {
                for (final BluetoothGattService service : services) {
                    if (service.getUuid().equals(this.SERVICE_FFC1_UUID) || service.getUuid().equals(this.SERVICE_3046_UUID)) {
                        final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (final BluetoothGattCharacteristic characteristic : characteristics) {
                            if (characteristic.getUuid().equals(this.CHAR_FFC2_UUID) || characteristic.getUuid().equals(this.CHAR_3046_FFC2_UUID)) {
                                configChar = characteristic;
                                break;
                            }
                        }
                    }
                }
                if (configChar == null) {
                    for (final BluetoothGattService service : services) {
                        if (service.getUuid().equals(this.SERVICE_FE7D_ALT_UUID)) {
                            final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                            for (final BluetoothGattCharacteristic characteristic : characteristics) {
                                if (characteristic.getUuid().equals(this.CHAR_8841_BB4_UUID)) {
                                    configChar = characteristic;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (configChar == null) {
                    result = 2;
                }
                else {
                    // Fixed length: callers must supply at least 10 bytes, and anything after the
                    // tenth is dropped.
                    final byte[] configBytes = new byte[10];
                    System.arraycopy(writeConfigData, 0, configBytes, 0, 10);
                    configChar.setValue(configBytes);
                    // WRITE_TYPE_DEFAULT, so the device must acknowledge the write.
                    configChar.setWriteType(2);
                    final int ackCount = this.configAckCount;
                    if (!this.writeCharacteristic(configChar)) {
                        result = 3;
                    }
                    else {
                        boolean acked = false;
                        // 100 polls of 5 ms give the acknowledgement about 500 ms.
                        for (int ms = 0; ms < 500; ms += 5) {
                            if (ackCount != this.configAckCount) {
                                acked = true;
                                break;
                            }
                            try {
                                Thread.sleep(5L);
                            }
                            catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                        result = acked ? 0 : 11;
                    }
                }
            }
            else {
                result = 1;
            }
        }
        catch (Exception ex) {}
        Logger.info(BleConnection.TAG, "EsServiceSendConfigData: u1Ret = " + result);
        return result == 0;
    }
    
    /**
     * Reads the FFC1 characteristic, searching only the FFC1 service, and polls up to 2000
     * one-millisecond rounds for ffc1ReadDone or ffc1ReadFailed. It returns false when no
     * characteristic or GATT is there, when the read is refused, when the link drops, on timeout,
     * or when only the failure flag was set; true needs ffc1ReadDone.
     */
    boolean readFfc1() {
        final List<BluetoothGattService> services = this.getServices();
        if (services == null) {
            return false;
        }
        BluetoothGattCharacteristic ffc1Char = null;
        for (final BluetoothGattService service : services) {
            if (service.getUuid().equals(this.SERVICE_FFC1_UUID)) {
                final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (final BluetoothGattCharacteristic characteristic : characteristics) {
                    if (characteristic.getUuid().equals(this.CHAR_FFC1_UUID)) {
                        ffc1Char = characteristic;
                        break;
                    }
                }
            }
        }
        if (ffc1Char == null) {
            return false;
        }
            // Both flags are cleared before the request so a result from an earlier read cannot
            // end this wait.
            this.ffc1ReadDone = false;
            this.ffc1ReadFailed = false;
            if (this.gatt != null && this.gatt.readCharacteristic(ffc1Char)) {
                int ms = 0;
                while (ms < 2000 && !this.ffc1ReadDone && !this.ffc1ReadFailed) {
                    try {
                        Thread.sleep(1L);
                    }
                    catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    ++ms;
                    // Checked every round through BluetoothManager, so a dropped link ends the
                    // wait at once instead of after two seconds.
                    if (this.getConnectionState() == 0) {
                        return false;
                    }
                }
                if (!this.ffc1ReadDone) {
                    Logger.info(BleConnection.TAG, "read ffc1 failed, cost time: " + ms);
                    return false;
                }
                Logger.info(BleConnection.TAG, "read ffc1 successs, cost time: " + ms);
            }
            else {
                Logger.info(BleConnection.TAG, "readCharacteristic ffc1 failed");
                return false;
            }
      
        return true;
    }
    
    /**
     * Copies up to buffer.length unread bytes into buffer and returns the count, 0 when nothing
     * waits. The span is claimed under the readBuffer lock by advancing readPos, and the copy runs
     * after the lock is released. Example: writePos 4100, readPos 4090 and a 64-byte buffer yield
     * 10 bytes from slots 4090 to 4095 and then 0 to 3.
     */
    public final int read(final byte[] buffer) {
        int bytesRead;
        int readPos;
        synchronized (this.readBuffer) {
            bytesRead = this.writePos - this.readPos;
            if (bytesRead > buffer.length) {
                bytesRead = buffer.length;
            }
            readPos = this.readPos;
            this.readPos += bytesRead;
        }
        for (int i = 0; i < bytesRead; ++i) {
            buffer[i] = this.readBuffer[readPos + i & 0xfff];
        }
        return bytesRead;
    }
    
    /**
     * Appends all of buffer to the ring and returns its length; it fills slots from a local copy
     * of writePos and adds the full length to writePos only after the loop.
     */
    public final int writeBuffer(final byte[] buffer) {
        final int bytesWritten = buffer.length;
        int writePos = this.writePos;
        for (int i = 0; i < bytesWritten; ++i) {
            this.readBuffer[writePos & this.READ_BUFFER_SIZE - 1] = buffer[i];
            ++writePos;
        }
        this.writePos += bytesWritten;
        return bytesWritten;
    }
    
    public final String getAddress() {
        return this.address;
    }
    
    /**
     * Turns on local delivery, then writes ENABLE_NOTIFICATION_VALUE to the characteristic's
     * Client Characteristic Configuration descriptor so the device starts sending; only whether
     * that write was queued is logged.
     */
    public final void enableNotification(final BluetoothGattCharacteristic characteristic) {
        if (BleConnection.adapter == null || this.gatt == null) {
            Logger.warn(BleConnection.TAG, "BluetoothAdapter not initialized");
            return;
        }
        this.gatt.setCharacteristicNotification(characteristic, true);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleConnection.CLIENT_CONFIG_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        final boolean result = this.gatt.writeDescriptor(descriptor);
        Logger.info(BleConnection.TAG, "writing enable descriptor:" + result);
    }
    
    public final void setDataListener(final ConnectListener l) {
        this.dataListener = l;
    }
    
    public final void setStatusListener(final StatusListener l) {
        this.statusListener = l;
    }
    
    /**
     * Starts bonding and blocks until it completes, then finishes the connect sequence. Phase one
     * waits up to 3000 one-millisecond rounds for bonding to start; phase two polls isBonded every
     * 10 ms for maxWaitMs / 10 rounds, so 15000 ms gives 1500 rounds. Once bonded it checks the
     * config, reads FFC1, updates connection parameters and calls onConnected, returning true.
     * Most failure paths call disconnectGatt, and those that also set reconnecting leave the retry
     * to checkConnection.
     */
    public final boolean createBond(final long maxWaitMs) {
        Logger.info(BleConnection.TAG, "call create bond");
        // Uses the live GATT's device when there is one, otherwise looks the address up on the
        // adapter.
        final BluetoothDevice bluetoothDevice = (this.gatt == null) ? BleConnection.adapter.getRemoteDevice(this.address) : this.gatt.getDevice();
        // API level 19 made BluetoothDevice.createBond public; below it the call goes through
        // reflection.
        final boolean createBondResult = (Build.VERSION.SDK_INT >= 19) ? bluetoothDevice.createBond() : createBondReflect(bluetoothDevice);
        if (!createBondResult) {
            Logger.info(BleConnection.TAG, "createbond failed");
            return createBondResult;
        }
        int ms = 0;
        while (ms < 3000) {
            // bonded stays true once seen, so a second call passes this wait at once.
            if (this.bonded || BleDeviceManager.getInstance(this.context).isBonding(this.address)) {
                this.bonded = true;
                break;
            }
            try {
                Thread.sleep(1L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            ++ms;
        }
        if (!this.bonded) {
            Logger.info(BleConnection.TAG, "can not trigger bonding, disconnect");
            this.disconnectGatt();
            return false;
        }
        Logger.info(BleConnection.TAG, "\u7b49\u5f85key\u56de\u590d\u914d\u5bf9\u7ed3\u679c");
        for (ms = 0; ms < maxWaitMs / 10L; ++ms) {
            if (BleDeviceManager.getInstance(this.context).isBonded(this.address)) {
                Logger.info(BleConnection.TAG, "\u914d\u5bf9\u5b8c\u6210");
                this.longKeyFlag = false;
                // Reconnects only when the config was read and reports a short key; a failed
                // config read falls through to the FFC1 read.
                if (this.checkEsConfig() && !this.longKeyFlag) {
                    Logger.info(BleConnection.TAG, "check key failed, reconnect");
                    ++this.reconnectCount;
                    this.reconnecting = true;
                    this.disconnectGatt();
                    return false;
                }
                if (this.readFfc1()) {
                    // Its result is not checked, so a failed parameter update still leads to
                    // onConnected.
                    this.updateConnectionParams();
                    this.onConnected();
                    return true;
                }
                Logger.info(BleConnection.TAG, "read ffc1 failed, reconnect");
                refreshGatt(this.gatt);
                ++this.reconnectCount;
                this.reconnecting = true;
                this.disconnectGatt();
                return false;
            }
            else {
                try {
                    Thread.sleep(10L);
                }
                catch (InterruptedException ex2) {
                    ex2.printStackTrace();
                }
                // A dropped link ends the wait without calling disconnectGatt.
                if (this.getConnectionState() == 0) {
                    Logger.info(BleConnection.TAG, "\u8fde\u63a5\u65ad\u5f00, \u914d\u5bf9\u4e2d\u65ad");
                    return false;
                }
            }
        }
        Logger.info(BleConnection.TAG, "\u914d\u5bf9\u8d85\u65f6\uff0c\u65ad\u5f00");
        this.disconnectGatt();
        return false;
    }
    
    /**
     * Starts a new session: checks inputs, resets session-wide counters, takes a new connectId,
     * starts CallbackTimeoutTask, registers the pairing receiver and hands off to
     * connectWithTimeout with a 20000 ms budget. It returns before the link is up; the outcome
     * arrives through the listeners.
     */
    public final boolean connect(final String address) {
        if (BleConnection.adapter == null || address == null || this.gattCallback == null) {
            Logger.warn(BleConnection.TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        Logger.debug(BleConnection.TAG, "Trying to create a new connection.");
        this.connectAborted = false;
        this.address = address;
        this.connectionState = -1;
        this.reconnectCount = 0;
        this.connectSuccessCount = 0;
        this.connectStartTime = SystemClock.elapsedRealtime();
        // From here until onDisconnected clears it, connectId is non-zero, which onConnected and
        // onDisconnected test.
        ++BleConnection.connectIdCounter;
        this.connectId = BleConnection.connectIdCounter;
        this.reconnectInProgress = false;
        this.disconnectedFlag = false;
        this.connectTimeoutExtra = 0L;
        this.heartbeatTimer = new Timer();
        this.heartbeatSending = false;
        new Thread(new CallbackTimeoutTask(this)).start();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        // Integer.MAX_VALUE puts this receiver first among receivers of the action when the
        // broadcast is delivered in priority order.
        intentFilter.setPriority(Integer.MAX_VALUE);
        this.pairingReceiver = new PairingReceiver(this);
        this.context.registerReceiver(this.pairingReceiver, intentFilter);
        return this.connectWithTimeout(address, 20000);
    }
    
    /**
     * Resets per-attempt flags and starts one connect attempt while leaving connectId,
     * reconnectCount and connectStartTime alone, so repeated calls stay inside the session
     * connect() began. ConnectTimeoutTask runs on its own thread, GattConnectTask is posted to the
     * main looper, and the method always returns true.
     */
    public final boolean connectWithTimeout(final String address, final int timeoutMs) {
        this.connectTimeout = timeoutMs;
        this.reconnecting = false;
        this.autoReconnect = true;
        // Unread bytes from an earlier link are discarded.
        this.resetReadPosition();
        this.configWritten = false;
        this.notifyEnabled = false;
        this.bonded = false;
        this.configFlagOne = false;
        this.longKeyFlag = false;
        this.connectionState = -1;
        new Thread(new ConnectTimeoutTask(this)).start();
        final BluetoothDevice bluetoothDevice = BleConnection.adapter.getRemoteDevice(address);
        this.mainHandler.post(new GattConnectTask(this, bluetoothDevice));
        return true;
    }
    
    /**
     * Waits up to about 500 ms for a heartbeat write to finish, then writes through sendData with
     * sending raised. Throughput is logged in bytes per second, e.g. 200 bytes in 400 ms gives 200
     * * 1000 / 400 = 500; the now > ms test avoids dividing by zero on sub-millisecond sends. Only
     * successful sends are recorded through Logger.buildPacket and Logger.writeToFile.
     */
    public final boolean send(final byte[] data, final int sz) {
        for (int i = 0; i < 500 && this.heartbeatSending; ++i) {
            try {
                Thread.sleep(1L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            Logger.info(BleConnection.TAG, "sending heart test package");
        }
        this.sending = true;
        final long ms = SystemClock.elapsedRealtime();
        final boolean result = this.sendData(data, sz);
        final long now = SystemClock.elapsedRealtime();
        if (now > ms) {
            Logger.info(BleConnection.TAG, "SendData rate: " + sz * 1000 / (now - ms));
        }
        this.sending = false;
        if (result) {
            final byte[] packet = Logger.buildPacket(true, data, 0, sz);
            if (packet != null) {
                Logger.writeToFile(packet, 0, packet.length);
            }
        }
        return result;
    }
    
    /**
     * Calls removeBond by reflection on the adapter's device for mac, then polls isUnbonded every
     * 10 ms for up to 3000 ms; true only when unbonding is confirmed, false when the call fails or
     * the wait runs out.
     */
    public final boolean removeBond(final String mac) {
        final BluetoothDevice device = BleConnection.adapter.getRemoteDevice(mac);
        boolean result = false;
        try {
            final Method removeBondMethod = device.getClass().getMethod("removeBond", (Class<?>[])new Class[0]);
            if (removeBondMethod != null) {
                result = ((boolean)removeBondMethod.invoke(device, new Object[0]));
            }
        }
        catch (Exception e) {
            Logger.info("An exception occurred while removing bond", e.getMessage());
        }
        if (result) {
            int ms = 0;
            while (ms < 3000) {
                try {
                    Thread.sleep(10L);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                if (BleDeviceManager.getInstance(this.context).isUnbonded(mac)) {
                    Logger.info(BleConnection.TAG, "remove bonded success");
                    return true;
                }
                ms += 10;
            }
            Logger.info(BleConnection.TAG, "remove bonded failed");
            return false;
        }
        return false;
    }
    
    /**
     * Marks the session connected. connectId 0 means onDisconnected already ended it, so nothing
     * changes. Otherwise reconnects are shut off, the pairing receiver is removed, a HeartbeatTask
     * runs every 5000 ms after a 5000 ms delay, state becomes 2, and ReportTask starts on a new
     * thread when a data listener is set.
     */
    final void onConnected() {
        synchronized (this.stateLock) {
            this.resetReadPosition();
            if (this.connectId == 0) {
                Logger.info(BleConnection.TAG, "mConnectID == 0");
            }
            else {
                this.disconnectedFlag = true;
                this.autoReconnect = false;
                this.reconnectCount = Integer.MAX_VALUE;
                Logger.info(BleConnection.TAG, "NotifyOnConnected()");
                if (this.pairingReceiver != null) {
                    this.context.unregisterReceiver(this.pairingReceiver);
                    this.pairingReceiver = null;
                }
                this.heartbeatTimer.schedule(new HeartbeatTask(this), 5000L, 5000L);
                this.connectionState = 2;
                if (this.dataListener != null) {
                    this.connectionHandle.setConnectionId(this.connectId);
                    new Thread(new ReportTask(this)).start();
                }
            }
        }
    }
    
    /**
     * Queues a read of the firmware revision in the Device Information service and polls
     * firmwareReady for 100 rounds of 10 ms, about one second. The flag is cleared on a hit so the
     * next call waits for a new read; without the characteristic no read is queued and the wait
     * ends in null unless firmwareReady was already set.
     */
    public final String getFirmwareVersion() {
        final List<BluetoothGattService> services = this.getServices();
        if (services == null) {
            return null;
        }
            for (final BluetoothGattService service : services) {
                if (service.getUuid().equals(this.DEVICE_INFO_SERVICE_UUID)) {
                    final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (final BluetoothGattCharacteristic characteristic : characteristics) {
                        if (characteristic.getUuid().equals(this.FIRMWARE_REVISION_UUID)) {
                            this.readCharacteristic(characteristic);
                            break;
                        }
                    }
                }
            }
  
        for (int i = 0; i < 100; ++i) {
            if (this.firmwareReady) {
                this.firmwareReady = false;
                return this.firmwareVersion;
            }
            try {
                Thread.sleep(10L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Same pattern as getFirmwareVersion, for the software revision characteristic and
     * softwareReady.
     */
    public final String getSoftwareVersion() {
        final List<BluetoothGattService> services = this.getServices();
        if (services == null) {
            return null;
        }
            for (final BluetoothGattService service : services) {
                if (service.getUuid().equals(this.DEVICE_INFO_SERVICE_UUID)) {
                    final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (final BluetoothGattCharacteristic characteristic : characteristics) {
                        if (characteristic.getUuid().equals(this.SOFTWARE_REVISION_UUID)) {
                            this.readCharacteristic(characteristic);
                            break;
                        }
                    }
                }
            }
      
        for (int i = 0; i < 100; ++i) {
            if (this.softwareReady) {
                this.softwareReady = false;
                return this.softwareVersion;
            }
            try {
                Thread.sleep(10L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Queues an RSSI read and waits up to 500 one-millisecond rounds for onRssiRead; true only if
     * it fires in time, and the RSSI value itself is not kept here.
     */
    final boolean readRssi() {
        if (this.gatt == null) {
            return false;
        }
        
        this.rssiReceived = false;
        if (this.gatt.readRemoteRssi()) {
            for (int i = 0; i < 500; ++i) {
                if (this.rssiReceived) {
                    return true;
                }
                try {
                    Thread.sleep(1L);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * True when the FE7D service carries the 6DAA or 8841 characteristic; sendData uses this to
     * choose the short-part layout.
     */
    final boolean hasFe7dService() {
        final List<BluetoothGattService> services = this.getServices();
        if (services == null) {
            return false;
        }
            for (final BluetoothGattService service : services) {
                if (service.getUuid().equals(this.SERVICE_FE7D_UUID)) {
                    final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (final BluetoothGattCharacteristic characteristic : characteristics) {
                        if (characteristic.getUuid().equals(this.CHAR_6DAA_UUID) || characteristic.getUuid().equals(this.CHAR_8841_UUID)) {
                            return true;
                        }
                    }
                }
            }
        return false;
    }
    
    public final void disconnect() {
        this.disconnectGatt();
    }
    
    /**
     * With a live GATT it disables auto reconnect, arms DisconnectTimeoutTask for 2000 ms and
     * posts DisconnectTask to the main thread; without an adapter or GATT nothing is left to
     * close, so RetryTask is posted to the worker thread at once.
     */
    public final void disconnectGatt() {
        if (BleConnection.adapter == null) {
            
            Logger.warn(TAG, "BluetoothAdapter not initialized");
            postDisconnectNotify();
            
        }
        else if (this.gatt == null) {
            
            Logger.warn(TAG, "mBluetoothGatt aready release");
            postDisconnectNotify();
            
        }
        else {
            this.autoReconnect = false;
            Logger.info(TAG, "call disconnect() ");
            this.disconnectTimer = new Timer();
            this.disconnectTimer.schedule(new DisconnectTimeoutTask(this), 2000L);
            this.mainHandler.post(new DisconnectTask(this));
        }
    }
    
    final void postDisconnectNotify() {
        BleConnection.workHandler.post(new RetryTask(this));
    }
    
    /**
     * Runs DiscoverServicesTask on the main thread 500 ms after onConnectSuccess asks for it.
     */
    void postDelayedMainTask() {
        this.mainHandler.postDelayed(new DiscoverServicesTask(this), 500L);
    }
    
    /**
     * Queued on the shared worker thread, behind any work other connections posted earlier.
     */
    void postWorkerTask() {
        BleConnection.workHandler.post(new ConnectTask(this));
    }
    
    void postWorkerFollowUpTask() {
        BleConnection.workHandler.post(new CharacteristicLookupTask(this));
    }
    
    /**
     * Synchronized on this instance, so concurrent callers take turns. While a ReconnectTask runs
     * it only adjusts reconnectCount. Otherwise it polls up to 5000 one-millisecond rounds for the
     * device to leave the connected list, then either starts one ReconnectTask or ends the session
     * through onDisconnected.
     */
    final synchronized void checkConnection() {
        if (this.reconnectInProgress) {
            Logger.info(BleConnection.TAG, "reconnecting");
            if (!this.autoReconnect) {
                // Lowers the count by one when autoReconnect is off; a count already at
                // Integer.MAX_VALUE stays far above retryLimit.
                --this.reconnectCount;
            }
            return;
        }
            for (int ms = 0; ms < 5000; ++ms) {
                if (this.getConnectionState() == 0) {
                    Logger.info(BleConnection.TAG, "GetConnectionState2() == BluetoothProfile.STATE_DISCONNECTED");
                    this.connectionState = 0;
                    // With retryLimit 5, a drop seen at a count of 5 or more clears reconnecting;
                    // below that an unbonded attempt with autoReconnect on takes one more
                    // reconnect, and a reconnecting flag set earlier by createBond is kept.
                    if (this.reconnectCount >= this.retryLimit) {
                        this.reconnecting = false;
                    }
                    else if (this.autoReconnect && !this.bonded) {
                        this.reconnecting = true;
                        ++this.reconnectCount;
                        Logger.warn(BleConnection.TAG, "autodisconnect and reconect!, mReconnectCount: " + this.reconnectCount + ", mConnectSuccessCount: " + this.connectSuccessCount);
                    }
                    // The session budget overrides retries: with connectTimeout 20000 and
                    // connectTimeoutExtra 0, a drop seen 21000 ms after connect() ends the session
                    // even if reconnects remain.
                    if (elapsedRealtime() - this.connectStartTime >= this.connectTimeout + this.connectTimeoutExtra) {
                        Logger.info(BleConnection.TAG, "connect timeout");
                        this.onDisconnected();
                        return;
                    }
                    if (this.reconnecting) {
                        if (!this.reconnectInProgress) {
                            // Set before the thread starts so the next call sees it and does not
                            // start a second ReconnectTask.
                            this.reconnectInProgress = true;
                            new Thread(new ReconnectTask(this)).start();
                        }
                        else {
                            Logger.info(BleConnection.TAG, "bReconneting");
                        }
                    }
                    else {
                        this.onDisconnected();
                    }
                    return;
                }
                try {
                    Thread.sleep(1L);
                }
                catch (InterruptedException ex2) {
                    ex2.printStackTrace();
                }
            }
            // Still connected after about five seconds of polling: the session is ended anyway.
            this.onDisconnected();
    }
    
    /**
     * Ends the session once; connectId 0 means it already ran. It blocks further reconnects, stops
     * the heartbeat timer, removes the pairing receiver, starts NotifyTask on a new thread when a
     * status listener is set, then clears connectId and closes the GATT. setConnectionId runs
     * before connectId is cleared so the handle carries this session's id.
     */
    private void onDisconnected() {
        synchronized (this.stateLock) {
            if (this.connectId == 0) {
                Logger.info(BleConnection.TAG, "mConnectID == 0");
            }
            else {
                this.connectionState = 0;
                this.disconnectedFlag = true;
                this.autoReconnect = false;
                this.reconnectCount = Integer.MAX_VALUE;
                this.heartbeatTimer.cancel();
                this.heartbeatTimer.purge();
                if (this.pairingReceiver != null) {
                    this.context.unregisterReceiver(this.pairingReceiver);
                    this.pairingReceiver = null;
                }
                Logger.info(BleConnection.TAG, "cancel heart test timer");
                if (this.statusListener != null) {
                    Logger.info(BleConnection.TAG, "NotifyOnDisconnected()");
                    this.connectionHandle.setConnectionId(this.connectId);
                    new Thread(new NotifyTask(this)).start();
                }
                Logger.info(BleConnection.TAG, String.valueOf(this.connectId) + "Disconnected from GATT server.@" + elapsedRealtime());
                this.connectId = 0;
                this.closeGatt();
            }
        }
    }
    
    /**
     * After this, getServices returns null, so sendData, readFfc1 and the other GATT lookups
     * report failure until a new connection sets gatt.
     */
    public final void closeGatt() {
        if (this.gatt != null) {
            this.gatt.close();
            this.gatt = null;
        }
        
    }
    
    public final List<BluetoothGattService> getServices() {
        if (this.gatt == null) {
            return null;
        }
        return this.gatt.getServices();
    }
    
    /**
     * Asks BluetoothManager for devices connected on the GATT profile (7) and compares addresses
     * ignoring case; returns 2 when found and 0 otherwise, the BluetoothProfile STATE_CONNECTED
     * and STATE_DISCONNECTED values. It ignores the connectionState field and reflects only the
     * system's view.
     */
    final int getConnectionState() {
        for (final BluetoothDevice device : BleDeviceManager.getInstance(this.context).getBluetoothManager().getConnectedDevices(7)) {
            if (device.getAddress().equalsIgnoreCase(this.address)) {
                return 2;
            }
        }
        return 0;
    }
    
    /**
     * True when any of three long-layout markers is present: FFC4 in the FFC1 service,
     * CHAR_1E4D_617_UUID in the FE7D service, or 3046FFC2 in the 3046 service. A true result
     * selects 20-byte acknowledged parts in sendData.
     */
    final boolean isLongUuid() {
        final List<BluetoothGattService> services = this.getServices();
        if (services != null) {
                for (final BluetoothGattService service : services) {
                    if (service.getUuid().equals(this.SERVICE_FFC1_UUID)) {
                        final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (final BluetoothGattCharacteristic characteristic : characteristics) {
                            if (characteristic.getUuid().equals(this.CHAR_FFC4_UUID)) {
                                return true;
                            }
                        }
                    }
                }
                for (final BluetoothGattService service : services) {
                    if (service.getUuid().equals(this.SERVICE_FE7D_ALT_UUID)) {
                        final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (final BluetoothGattCharacteristic characteristic : characteristics) {
                            if (characteristic.getUuid().equals(this.CHAR_1E4D_617_UUID)) {
                                return true;
                            }
                        }
                    }
                }
                for (final BluetoothGattService service : services) {
                    if (service.getUuid().equals(this.SERVICE_3046_UUID)) {
                        final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (final BluetoothGattCharacteristic characteristic : characteristics) {
                            if (characteristic.getUuid().equals(this.CHAR_3046_FFC2_UUID)) {
                                Logger.info(BleConnection.TAG, "is long uuid");
                                return true;
                            }
                        }
                    }
                }
            
        }
        return false;
    }
    
    /**
     * Enables notifications on FFC3 in the FFC1 or 3046 service, then on CHAR_1E4D_616_UUID in the
     * FE7D service, waiting up to 100 rounds of 10 ms after each for ackReceived. The first
     * acknowledgement returns true; a candidate that times out moves on to the next, and false
     * means none answered.
     */
    final boolean enableNotifications() {
        final List<BluetoothGattService> services = this.getServices();
        if (services == null) {
            return false;
        }
            // Cleared once before all candidates, so an acknowledgement that arrives late from an
            // earlier candidate also ends the search.
            this.ackReceived = false;
            for (final BluetoothGattService service : services) {
                if (service.getUuid().equals(this.SERVICE_FFC1_UUID) || service.getUuid().equals(this.SERVICE_3046_UUID)) {
                    final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (final BluetoothGattCharacteristic characteristic : characteristics) {
                        if (characteristic.getUuid().equals(this.CHAR_FFC3_UUID) || characteristic.getUuid().equals(this.CHAR_3046_FFC3_UUID)) {
                            this.enableNotification(characteristic);
                            int i = 100;
                            while (i > 0) {
                                if (this.ackReceived) {
                                    return true;
                                }
                                try {
                                    Thread.sleep(10L);
                                }
                                catch (InterruptedException ex) {
                                    // An interrupted sleep still uses up a round, so the wait
                                    // stays bounded.
                                    Logger.error(BleConnection.TAG, "", ex);
                                    --i;
                                    continue;
                                }
                                --i;
                            }
                        }
                    }
                }
            }
            for (final BluetoothGattService service : services) {
                if (service.getUuid().equals(this.SERVICE_FE7D_ALT_UUID)) {
                    final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (final BluetoothGattCharacteristic characteristic : characteristics) {
                        if (characteristic.getUuid().equals(this.CHAR_1E4D_616_UUID)) {
                            this.enableNotification(characteristic);
                            int i = 100;
                            while (i > 0) {
                                if (this.ackReceived) {
                                    return true;
                                }
                                try {
                                    Thread.sleep(10L);
                                }
                                catch (InterruptedException ex2) {
                                    Logger.error(BleConnection.TAG, "", ex2);
                                    --i;
                                    continue;
                                }
                                --i;
                            }
                        }
                    }
                }
            }
      
        return false;
    }
    
    public final byte getKeyType() {
        return this.keyTypeValue;
    }
    
    public final int getMtuValue() {
        return this.mtuValue;
    }
    
    /**
     * True unless the adapter, GATT and a non-empty address are present and onConnected has set
     * state 2.
     */
    public final boolean isNotConnected() {
        return BleConnection.adapter == null || this.gatt == null || this.address == null || this.address.isEmpty() || this.connectionState != 2;
    }
    
    /**
     * Drops every unread byte by moving readPos up to writePos; called for each new attempt and in
     * onConnected.
     */
    public final void resetReadPosition() {
        synchronized (this.readBuffer) {
            this.readPos = this.writePos;
        }
    }
    
    /**
     * Builds a 10-byte command, matching sendConfigData's fixed length: 6, then retry count,
     * packet size, read delay and connect timeout as 16-bit little-endian values, then the low
     * byte of idleTime. For example retry count 3 and packet size 512 are written as 03 00 and 00
     * 02; bits above 16, or above 8 for idleTime, are dropped. On success it waits 500 ms before
     * returning true.
     */
    final boolean updateConnectionParams() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(6);
        final int retryCount = BleParams.getRetryCount();
        final int packageSize = BleParams.getPacketSize();
        final int readDelay = BleParams.getReadDelay();
        final int timeout = BleParams.getConnectTimeout();
        final int idleTime = BleParams.getIdleTime();
        out.write(retryCount & 0xFF);
        out.write(retryCount >>> 8 & 0xFF);
        out.write(packageSize & 0xFF);
        out.write(packageSize >>> 8 & 0xFF);
        out.write(readDelay & 0xFF);
        out.write(readDelay >>> 8 & 0xFF);
        out.write(timeout & 0xFF);
        out.write(timeout >>> 8 & 0xFF);
        out.write(idleTime & 0xFF);
        final byte[] cmd = out.toByteArray();
        boolean ret = false;
        Logger.info(BleConnection.TAG, "EsServiceUpdateConnectionParamWithoutRsp()");
        try {
            ret = this.sendConfigData(cmd);
        }
        catch (Exception ex) {}
        if (ret) {
            try {
                Thread.sleep(500L);
            }
            catch (InterruptedException ex2) {
                ex2.printStackTrace();
            }
        }
        return ret;
    }
    
    /**
     * Reads the config characteristic, FFC2 in the FFC1 or 3046 service, and waits up to 100
     * rounds of 10 ms for configReadSignal. It then derives three settings from configData: byte 2
     * equal to 4 gives keyTypeValue 2 (else 1), byte 1 above 3 sets longKeyFlag, byte 0 equal to 1
     * sets configFlagOne. Example: 01 05 04 gives configFlagOne, longKeyFlag and keyTypeValue 2. A
     * false result leaves the three settings unchanged.
     */
    final boolean checkEsConfig() {
        final List<BluetoothGattService> services = this.getServices();
        if (services == null) {
            return false;
        }
            BluetoothGattCharacteristic ffc202 = null;
            for (final BluetoothGattService service : services) {
                if (service.getUuid().equals(this.SERVICE_FFC1_UUID) || service.getUuid().equals(this.SERVICE_3046_UUID)) {
                    final List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (final BluetoothGattCharacteristic characteristic : characteristics) {
                        if (characteristic.getUuid().equals(this.CHAR_FFC2_UUID) || characteristic.getUuid().equals(this.CHAR_3046_FFC2_UUID)) {
                            ffc202 = characteristic;
                            break;
                        }
                    }
                }
            }
            if (ffc202 == null) {
                return false;
            }
            final long start = elapsedRealtime();
            this.configReadDone = false;
            this.configReadSignal = false;
            if (this.readCharacteristic(ffc202)) {
                int t = 0;
                while (t < 100) {
                    try {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException ex) {
                        Logger.error(BleConnection.TAG, "", ex);
                    }
                    if (this.configReadSignal) {
                        Logger.info(BleConnection.TAG, "read ffc2 cost time: " + (elapsedRealtime() - start) + ", mbEsConfigRead: " + this.configReadDone + ", " + String.format("%02x%02x%02x", this.configData[0], this.configData[1], this.configData[2]));
                        break;
                    }
                    ++t;
                }
                if (!this.configReadSignal || !this.configReadDone) {
                    return false;
                }
                if (this.configData[2] == 4) {
                    this.keyTypeValue = 2;
                }
                else {
                    this.keyTypeValue = 1;
                }
                // Java bytes are signed, so a value of 0x80 or more reads as negative and does not
                // count as above 3.
                if (this.configData[1] > 3) {
                    this.longKeyFlag = true;
                }
                else {
                    this.longKeyFlag = false;
                }
                if (this.configData[0] == 1) {
                    this.configFlagOne = true;
                }
                else {
                    this.configFlagOne = false;
                }
                return true;
            }
       
        return false;
    }
    
    /**
     * GATT callback hooks. Each sets the flag or starts the step that a waiting loop or the
     * connect sequence looks for.
     */
    static void onRssiRead(final BleConnection c) {
        c.rssiReceived = true;
    }
    
    static void onFirmwareRead(final BleConnection c) {
        c.firmwareReady = true;
    }
    
    static void onSoftwareRead(final BleConnection c) {
        c.softwareReady = true;
    }
    
    static void onConfigRead(final BleConnection c) {
        c.configReadSignal = true;
    }
    
    static void onSecondNotifyEnabled(final BleConnection c) {
        c.ackReceived = true;
    }
    
    // Any state callback shows the connect attempt was answered, which ConnectTimeoutTask waits for.
    static void onStateChangeLocked(final BleConnection c) {
        c.configWritten = true;
    }
    
    static void onConnectSuccess(final BleConnection c) {
        c.postDelayedMainTask();
    }
    
    static void onEsServiceFound(final BleConnection c) {
        c.postWorkerTask();
    }
    
    static void onIsscServiceFound(final BleConnection c) {
        c.postWorkerFollowUpTask();
    }
    
    /**
     * Drops the reference to the timer armed in disconnectGatt.
     */
    static void onTimerCanceled(final BleConnection c) {
        c.disconnectTimer = null;
    }
    
    // After a connect timeout, a late STATE_CONNECTED is not adopted and later state changes stop
    // in onConnectionStateChange.
    static void releaseConnection(final BleConnection c) {
        c.connectAborted = true;
    }
    
    static void onConnectTimeout(final BleConnection c) {
        c.notifyEnabled = true;
    }
    
    // No step is known to follow these events; the connect sequence goes on from the data
    // characteristic and the service layout.
    static void onFirstNotifyEnabled(final BleConnection c) {
    }
    
    static void onServicesFound(final BleConnection c) {
    }
    
    /**
     * Lets checkConnection start a new ReconnectTask on the next drop.
     */
    final void afterReconnect() {
        this.reconnectInProgress = false;
    }
    
    // Nothing further is known to be set up per key kind or after the parameter update.
    final void initDirectKey() {
    }
    
    final void initInteractiveKey() {
    }
    
    final void onConnectionParamUpdated() {
    }
    
    /**
     * Set through setDataListener; onConnected starts ReportTask only when one is set.
     */
    public interface ConnectListener
    {
        void onConnected(final BleComm comm, final String address);
    }
    
    /**
     * Set through setStatusListener; onDisconnected starts NotifyTask only when one is set.
     */
    public interface StatusListener
    {
        void onDisconnected(final BleComm comm, final String address, final int status);
    }
}
