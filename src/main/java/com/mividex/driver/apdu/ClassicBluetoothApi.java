/*
 * Drives an Android classic Bluetooth RFCOMM link as a client and exposes it as an
 * ApduTransceiver. One lazily created instance registers itself with ApduChannel and
 * BtTransferBuffers, and registers a DiscoveryReceiver for discovery broadcasts. connectByAddress
 * starts a ConnectThread that opens the socket and hands it to onConnected, which starts a
 * ConnectedThread that passes each chunk of received bytes to ApduChannel.receive; write sends
 * through that thread, and transceive delegates to ApduChannel.transceive. The int state field,
 * guarded by the instance lock, is 2 while connecting, 3 once connected, 1 after a failed attempt
 * and 0 after stopAll or a dropped link, and write sends nothing unless it is 3.
 */
package com.mividex.driver.apdu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.mividex.driver.apdu.transport.ApduTransceiver;
import com.mividex.driver.config.BluetoothManager2;
import com.mividex.driver.config.BtTransferBuffers;
import com.mividex.driver.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public final class ClassicBluetoothApi implements ApduTransceiver
{
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Holds the single instance; volatile so the unlocked first check in getInstance sees a fully
     * constructed object.
     */
    private static volatile ClassicBluetoothApi instance = null;

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private MessageSink callback = null;
    /**
     * Package-private so DiscoveryReceiver can read it; the receiver and listBondedDevices enter
     * their branches only when it is non-null.
     */
    BrowserHost scanListener = null;

    private ConnectThread connectThread = null;
    private ConnectedThread connectedThread = null;
    /**
     * Connection state: 0 idle, 2 connecting, 3 connected, 1 after a failed connect; every read
     * and write of it happens under the instance lock.
     */
    private int state = 0;
    private Context context = null;
    /**
     * Device of the latest connect or onConnected; the failure, disconnect and connected callbacks
     * report its address.
     */
    public BluetoothDevice device = null;

    /**
     * Field initializers run before the constructor body, so this transmitter already exists when
     * the constructor hands it to ApduChannel.
     */
    public Transmitter transmitter = new ClassicTransmitter(this);

    private ClassicBluetoothApi(Context context) {
        // Keeps the application context so the receiver registration is not tied to the caller's
        // own context.
        this.context = context.getApplicationContext();
        ApduChannel.transmitter = transmitter;
        BtTransferBuffers.setTransceiver(this);
        closeReceiver();
        receiver = new DiscoveryReceiver(this);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Unregistered again only by closeReceiver, which finalize calls.
        this.context.registerReceiver(receiver, filter);
    }

    public static ClassicBluetoothApi getInstance(Context context) {
        if (instance == null) {
            // Locks on BluetoothManager2.class rather than this class; the second null check stops
            // two racing callers from both constructing an instance.
            synchronized (BluetoothManager2.class) {
                if (instance == null) {
                    instance = new ClassicBluetoothApi(context);
                }
            }
        }
        return instance;
    }

    private synchronized void setState2(int state)
    {
        Logger.debug("BluetoothSppService", "setState() " + this.state + " -> " + state);
        this.state = state;
    }

    /**
     * Called only from connectByAddress. A pending attempt is cancelled only while state is 2, and
     * any live link is closed first; that link's ConnectedThread must take this lock to react, by
     * which time connectThread is set, so it exits without reporting a disconnect.
     */
    private synchronized void connect(BluetoothDevice device, boolean secure)
    {
        Logger.debug("BluetoothSppService", "connect to: " + device + "; system authenticate:" + secure);

        if (this.state == 2 && this.connectThread != null)
        {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null)
        {
            this.connectedThread.close2();
            this.connectedThread = null;
        }

        this.device = device;

        this.connectThread = this.new ConnectThread(device, secure);
        this.connectThread.start();
        // State 2 is set after start(), but the new thread's own state changes need this lock,
        // which connect still holds, so they cannot come first.
        setState2(2);
    }

    /**
     * Opens the socket to one device on its own thread; on success it passes the socket to
     * onConnected, on failure it calls closeOnFailure.
     */
    private final class ConnectThread extends Thread
    {
        private BluetoothDevice device;
        private boolean secure;
        private BluetoothSocket socket;

        public ConnectThread(BluetoothDevice device, boolean secure)
        {
            this.device = device;
            this.secure = secure;
            // The socket is created on the calling thread, inside connect's lock; it is null if
            // creation failed, and connectSocket turns that into an IOException.
            this.socket = createSocket();
        }

        private BluetoothSocket createSocket()
        {
            BluetoothSocket socket = null;
            try
            {
                String which;
                // The insecure variant is used only when secure is false and the API level is 10
                // or higher; every other case gets the secure variant.
                if ((!secure) && (Build.VERSION.SDK_INT >= 10))
                {
                    which = "createInsecureRfcommSocketToServiceRecord";
                    Logger.debug("BluetoothSppService", "~~ " + which);
                    socket = device.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
                }
                else
                {
                    which = "createRfcommSocketToServiceRecord";
                    Logger.debug("BluetoothSppService", "~~ " + which);
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
                }
            }
            catch (IOException e)
            {
                Logger.error("BluetoothSppService", "create() failed " + Log.getStackTraceString(e));
            }
            return socket;
        }

        /**
         * Fallback used by run after a discovery-related connect failure: looks up
         * createRfcommSocket or createInsecureRfcommSocket by reflection and calls it with channel
         * 1 instead of a service-record lookup. Any reflection failure is logged and yields null.
         */
        private BluetoothSocket createSocketByReflection()
        {
            BluetoothSocket socket = null;
            try
            {
                String which;
                if ((!secure) && (Build.VERSION.SDK_INT >= 10))
                {
                    which = "createInsecureRfcommSocket";
                    Logger.debug("BluetoothSppService", "~~ reflect createInsecureRfcommSocketToServiceRecord");
                }
                else
                {
                    which = "createRfcommSocket";
                    Logger.debug("BluetoothSppService", "~~ reflect createRfcommSocketToServiceRecord");
                }
                Method m = this.device.getClass().getMethod(which, new Class[]{Integer.TYPE});

                socket = (BluetoothSocket)m.invoke(this.device, new Object[]{Integer.valueOf(1)});
            }
            catch (Exception e)
            {
                Logger.error("BluetoothSppService", "create() failed " + Log.getStackTraceString(e));
            }
            return socket;
        }

        private void connectSocket() throws IOException
        {
            if (this.socket == null)
            {
                throw new IOException("socket is null");
            }
            this.socket.connect();
        }

        /**
         * Records state 1 and reports the address through onError before closing, unless a newer
         * connect has replaced this attempt. A failure to close is only logged.
         */
        private void closeOnFailure()
        {
            boolean current;
            synchronized (ClassicBluetoothApi.this)
            {
                // A null connectThread still counts as current, since stopAll clears it; a
                // different non-null value means connect has already replaced this attempt.
                current = (connectThread == this || connectThread == null);
                if (current)
                    setState2(1);
            }

            // The callback runs outside the lock, so it can call back into this object without
            // this thread holding it.
            if (current && (callback != null) && (ClassicBluetoothApi.this.device != null)) {
                callback.onError(ClassicBluetoothApi.this.device.getAddress());
            }

            try
            {
                this.socket.close();
            }
            catch (Exception e2)
            {
                Logger.error("BluetoothSppService", "unable to close() socket during connection failure " + Log.getStackTraceString(e2));
            }
        }

        /**
         * Closing the socket makes a blocked connect() in run throw, which sends that thread into
         * closeOnFailure.
         */
        public final void cancel()
        {
            try
            {
                if (this.socket == null)
                {
                    Logger.info("BluetoothSppService", "ConnectThread::cancle mmSocket = null!");
                }
                else
                {
                    this.socket.close();
                }
            }
            catch (IOException e)
            {
                Logger.error("BluetoothSppService", "close() of connect socket failed " + Log.getStackTraceString(e));
            }
        }

        public final void run()
        {
            Logger.info("BluetoothSppService", "BEGIN mConnectThread");
            setName("ConnectThread");

            ClassicBluetoothApi.this.adapter.cancelDiscovery();
            try
            {
                connectSocket();
            }
            catch (IOException e1) {
                e1.printStackTrace();
                // Only an error whose lowercased message contains both "discovery" and "fail" gets
                // a second attempt; for example "socket is null" from a failed createSocket goes
                // straight to closeOnFailure.
                String message = e1.getMessage().toLowerCase();

                if (!((message.contains("discovery")) && (message.contains("fail"))))
                {
                    Logger.error("BluetoothSppService", "classic bluetooth driver connect fail");
                    closeOnFailure();
                    return;
                }
                // The reflective socket replaces the first one, so closeOnFailure or onConnected
                // then act on the retry socket.
                this.socket = createSocketByReflection();
                try
                {
                    connectSocket();
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                    Logger.error("BluetoothSppService", "classic bluetooth driver .connect fail");
                    closeOnFailure();
                    return;
                }
            }

            // Cleared before onConnected so its cancel step skips this thread and does not close
            // the socket being handed over.
            connectThread = null;

            onConnected(this.socket, this.device);
        }
    }

    private BroadcastReceiver receiver;

    /**
     * Unregisters at most once per receiver; an unregister failure is ignored and the field is
     * cleared either way.
     */
    private void closeReceiver()
    {
        if (receiver != null)
        {
            try
            {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
            receiver = null;
        }
    }

    /**
     * Called by DiscoveryReceiver when discovery starts; the per-device step runs only while
     * scanListener is set.
     */
    final synchronized void listBondedDevices()
    {
        Set<BluetoothDevice> pairedDevices = this.adapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if ((scanListener != null)) {
                    device.getName();
                    device.getAddress();
                }
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    private final class ConnectedThread extends Thread
    {
        private BluetoothSocket socket;
        private InputStream inputStream;
        private OutputStream outputStream;

        /**
         * Streams are fetched once; if getInputStream fails both stay null, and if only
         * getOutputStream fails the output stream alone stays null.
         */
        public ConnectedThread(BluetoothSocket socket)
        {
            Logger.debug("BluetoothSppService", "create ConnectedThread");

            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try
            {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch (IOException e)
            {
                Logger.error("BluetoothSppService", "temp sockets not created " + Log.getStackTraceString(e));
            }

            this.inputStream = tmpIn;
            this.outputStream = tmpOut;
        }

        /**
         * Closing the socket makes the blocking read in run throw, which ends that loop through
         * its catch block.
         */
        public final void close2()
        {
            try
            {
                this.socket.close();
            }
            catch (IOException e)
            {
                Logger.error("BluetoothSppService", "close() of connect socket failed " + Log.getStackTraceString(e));
            }
        }

        /**
         * Builds a hex dump of the first len bytes, e.g. bytes 0x01 and 0xAB with len 2 give a
         * line ending in 01AB, logs it, then writes; an IOException is logged and returned as
         * false.
         */
        public final boolean write(byte[] buf, int len)
        {
            try
            {
                String logLine = String.format("Send %dB@%d:", Integer.valueOf(len), Long.valueOf(ApduChannel.elapsedRealtime()));
                for (int i = 0; i < len; i++) {
                    logLine = logLine + String.format("%02X", new Object[]{Byte.valueOf(buf[(i + 0)])});
                }

                Logger.info("BluetoothSppService", logLine);

                this.outputStream.write(buf, 0, len);
                return true;
            }
            catch (IOException e)
            {
                Logger.error("BluetoothSppService", "Exception during write " + Log.getStackTraceString(e));
            }
            return false;
        }

        public final void run()
        {
            Logger.info("BluetoothSppService", "BEGIN mConnectedThread");

            try {
                while (true) {
                    // A fresh 1024-byte array per read, so the array handed to ApduChannel.receive
                    // is never overwritten by the next read.
                    byte[] buffer = new byte[1024];

                    // Blocks until data arrives and takes at most 1024 bytes, so a longer message
                    // can reach ApduChannel.receive split over several calls.
                    int bytes = this.inputStream.read(buffer);
                    if (bytes > 0)
                    {
                        // Each chunk is recorded as a received packet before being handed on; when
                        // buildPacket returns null nothing is written to file.
                        byte[] logData = Logger.buildPacket(false, buffer, 0, bytes);
                        if (logData != null)
                            Logger.writeToFile(logData, 0, logData.length);
                        ApduChannel.receive(buffer, bytes);
                        String logLine = String.format("Recv %dB@%d:", Integer.valueOf(bytes), Long.valueOf(ApduChannel.elapsedRealtime()));
                        for (int i = 0; i < bytes; i++)
                            logLine = logLine + String.format("%02X", new Object[]{Byte.valueOf(buffer[i])});
                        Logger.info("BluetoothSppService", logLine);
                    }
                }
            }
            catch (IOException e)
            {
                Logger.error("BluetoothSppService", "disconnected " + Log.getStackTraceString(e));
                synchronized (ClassicBluetoothApi.this)
                {
                    // Returns silently when the link was replaced: a newer ConnectedThread exists,
                    // or none exists but a ConnectThread is pending. It goes on when this is still
                    // the current thread, or when stopAll has cleared both fields.
                    if (connectedThread != this && (connectedThread != null || connectThread != null))
                        return;
                    setState2(0);
                }
                // Pending exchanges are aborted outside the lock, then onStatus reports the
                // address of the lost device.
                ApduChannel.abort();

                if ((callback != null) && (device != null)) {
                    callback.onStatus(device.getAddress());
                }
            }
        }
    }

    /**
     * Used by reset; closes whichever stage is active and leaves state 0. A closed ConnectedThread
     * then finds both fields null, so it still reports onStatus.
     */
    private synchronized void stopAll()
    {
        Logger.debug("BluetoothSppService", "stop");

        if (this.connectThread != null)
        {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null)
        {
            this.connectedThread.close2();
            this.connectedThread = null;
        }

        setState2(0);
    }

    /**
     * Staging area for transceive; length carries its capacity into ApduChannel.transceive and the
     * reply size back out. Both are instance fields reused by every call.
     */
    private byte[] buffer = new byte[8192];
    private int[] length = new int[1];

    /**
     * Copies the reply only if response is large enough. E.g. a 300-byte reply with a 256-byte
     * response returns -530574077 and leaves responseLength unchanged; a nonzero ret sets
     * responseLength[0] to 0; a null response with ret 0 returns 0 and copies nothing.
     */
    public final int transceive(byte[] apdu, int apduLength, byte[] response, int[] responseLength)
    {
        // Reset to full capacity on each call, since the previous call left its reply size here.
        length[0] = buffer.length;
        int ret = ApduChannel.transceive(apdu, apduLength, buffer, length);
        if (ret != 0) {
            if (responseLength != null) {
                responseLength[0] = 0;
            }
        } else if ((response != null) && (responseLength != null) && (response.length >= length[0])) {
            responseLength[0] = length[0];
            System.arraycopy(buffer, 0, response, 0, length[0]);
        } else if ((response != null) && (response.length < length[0])) {
            ret = -530574077;
        }
        return ret;
    }

    public final void reset()
    {
        byte[] handshake = new byte[10];
        handshake[0] =  ((byte)255);
        handshake[1] =  ((byte)170);
        handshake[2] =  0;
        handshake[3] =  4;
        handshake[4] =  ((byte)255);
        handshake[5] =  ((byte)251);
        handshake[6] =  8;
        handshake[7] =  ((byte)168);
        handshake[8] =  50;
        handshake[9] =  100;

        byte[] handshake2 = new byte[10];
        handshake2[0] =  ((byte)255);
        handshake2[1] =  ((byte)170);
        handshake2[2] =  0;
        handshake2[3] =  4;
        handshake2[4] =  ((byte)255);
        handshake2[5] =  ((byte)251);
        handshake2[6] =  0;
        handshake2[7] =  ((byte)168);
        handshake2[8] =  ((byte)130);
        handshake2[9] =  103;

        // Both frames go out before stopAll, because write sends only while state is 3 and stopAll
        // drops it to 0; when not connected both writes return false and only the stop takes
        // effect.
        write(handshake, handshake.length);
        write(handshake2, handshake2.length);

        stopAll();

        try {
            if (connectedThread != null) {
                connectedThread.close2();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called by ConnectThread.run after a successful connect. Leftover threads are stopped, the
     * new ConnectedThread starts reading, and ApduChannel.cancel runs before state 3 is set.
     */
    public final synchronized void onConnected(BluetoothSocket socket, BluetoothDevice device)
    {
        Logger.debug("BluetoothSppService", "connected");

        if (this.connectThread != null)
        {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null)
        {
            this.connectedThread.close2();
            this.connectedThread = null;
        }

        this.connectedThread = new ConnectedThread(socket);
        this.connectedThread.start();

        this.device = device;
        ApduChannel.cancel();
        // State 3 is set before onMessage, so a write made from inside the callback is accepted.
        setState2(3);

        if ((this.callback != null) && (this.device != null)) {
            Logger.info("BluetoothSppService", "on connected callback");
            this.callback.onMessage(this.device.getAddress());
        }
    }

    public final void setCallback(MessageSink callback)
    {
        this.callback = callback;
    }

    /**
     * Malformed addresses are skipped, and any exception from the lookup or from connect is
     * dropped, so neither case reaches the caller.
     */
    public final void connectByAddress(String address, boolean secure)
    {
        try
        {
            if (BluetoothAdapter.checkBluetoothAddress(address))
            {
                connect(this.adapter.getRemoteDevice(address), secure);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * State and thread are read together under the lock, but the write runs outside it, so a slow
     * write does not block state changes; only a successful write is recorded as a sent packet.
     */
    public final boolean write(byte[] buffer, int length)
    {
        ConnectedThread r;
        synchronized (this)
        {
            if (this.state != 3) {
                return false;
            }
            r = this.connectedThread;
        }

        boolean ret = r.write(buffer, length);
        if (ret) {
            byte[] logData = Logger.buildPacket(true, buffer, 0, length);
            if (logData != null)
                Logger.writeToFile(logData, 0, logData.length);
        }
        else {
            Logger.info("BluetoothSppService", "write failed");
        }
        return ret;
    }

    @Override
    protected final void finalize() throws Throwable
    {
        // Unregisters the discovery receiver when the instance is collected.
        closeReceiver();
        super.finalize();
    }
}
