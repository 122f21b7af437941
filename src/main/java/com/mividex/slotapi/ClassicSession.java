/*
 * Classic Bluetooth session that talks to the device through the ClassicBluetoothApi instance for
 * the library context. connect registers connectListener, sets state 1 and starts the connection
 * by address. It then blocks in cache.await() until the listener or ClassicAuthTask sets a final
 * state, and succeeds only when that state is 2. transmit forwards each exchange to the same API,
 * and disconnect resets it and sets state 0. These public methods are synchronized on the session,
 * so they never overlap one another.
 */
package com.mividex.slotapi;

import com.mividex.driver.apdu.ClassicBluetoothApi;
import com.mividex.support.LibraryLoader;
import com.mividex.support.Logger;

/**
 * Abstraction for connections to {@code BluetoothDevice}s supporting Classic (BR/EDR)
 * transport.
 *
 */
class ClassicSession extends BaseSession
{
    /**
     * Logging tag used for Classic Bluetooth session debugging output.
     * This allows log messages from this class to be easily filtered.
     */
    static final String TAG8 = ClassicSession.class.getSimpleName();

    /**
     * Blocking helper used to wait for the result of a connection attempt.
     */
    final BlockingWaiter cache=new BlockingWaiter();
    /**
     * Listener used for handling incoming connection events, status updates,
     * and error callbacks from the Classic Bluetooth stack.
     */
    private final ClassicConnectListener connectListener =new ClassicConnectListener(this);

    /**
     * Passes the device info to BaseSession, which updates it in place during connect and
     * authentication.
     */
    ClassicSession(BluetoothDeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    /**
     *
     * @param bytesToSend byte array which will be sent to ESKey
     * @param bytesToSendLen  Length of data provided in bytesToSend
     * @param bytesReceived byte array in which received response data will be stored
     * @param bytesReceivedLenDst on input - length of bytesReceived, on output - length of the actual response data received.
     * @return 0 on success
     */
    @Override
    public synchronized int transmit(
            byte [] bytesToSend, int bytesToSendLen,
            byte [] bytesReceived, int [] bytesReceivedLenDst
    ){
        return getApi().transceive(bytesToSend,bytesToSendLen,
                bytesReceived,bytesReceivedLenDst);
    }
    /**
     * Looked up on every call rather than stored, so every use goes to whatever getInstance
     * returns for the library context.
     */
    protected ClassicBluetoothApi getApi() {
        return ClassicBluetoothApi.getInstance(LibraryLoader.getContext());
    }

    /**
     * @return  true设备连接成功，false 设备连接失败
     */
    @Override
    public synchronized boolean connect(){
        boolean connected = false;
        // logs the bond state and marks SPP keys
        super.connect();
        // Without an address no connection is attempted: state becomes 0 and connect returns
        // false.
        if (getDeviceInfo().address==null) {
            setState(0);
        }
        else {
            // The callback is registered before the connection starts, so the result event for
            // this attempt reaches connectListener.
            getApi().setCallback(connectListener);
            Logger.info(TAG8,"***~~~ classic connecting setState:1");
            Logger.info(TAG8,"device address:"+getDeviceInfo().getAddress());
            setState( 1);
            Logger.debug(TAG8,"start connect");
            // SPP keys (flags 3, set by super.connect just above) connect insecurely, and every
            // other device connects securely.
            boolean isSecure = getDeviceInfo().flags != 3;
            getApi().connectByAddress(getDeviceInfo().getAddress(), isSecure);
            // Blocks until connectListener or ClassicAuthTask calls notifyWaiters on cache.
            cache.await();
            // Only state 2 counts as connected. A connect error, a lost link and a failed
            // authentication all leave 0.
            connected = (getState()==2);
        }
        return connected;
    }

    /**
     * Disconnects from ESKey using Classic Bluetooth operations.
     */
    @Override
    public synchronized void disconnect(){
        getApi().reset();
        Logger.info(TAG8,"***~~~ classic invoke disconnect setState:0");
        setState(0);
    }
    @Override
    protected int getCommunicatorType(){
        return  8;
    }


}
