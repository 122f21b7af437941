/*
 * Provides a lazily created singleton device that reaches the hardware through the AudioComm
 * singleton. Construction sets the client id, registers a headset listener that tears the device
 * down when no microphone is reported, and posts call-state registration to the main handler.
 * connect initialises AudioComm and treats any non-zero connect state as connected, setting state
 * 2 and reading the serial. transmit, connect and disconnect are synchronized on the instance so
 * they do not interleave.
 */
package com.mividex.slotapi;

import com.mividex.config.EsConfig;
import com.mividex.driver.Native;
import com.mividex.driver.audio.AudioComm;
import com.mividex.driver.audio.HeadsetPlug;
import com.mividex.support.LibraryLoader;
import com.mividex.support.Logger;
import com.mividex.support.PhoneWhitelist;
import com.mividex.support.TaskRunner;

class AudioSlotDevice extends BaseDevice {

    private static final int DEVICE_FLAG = 0x01000001;

    static final String TAG = AudioSlotDevice.class.getSimpleName();

    /**
     * volatile so that the double-checked lock in getInstance never publishes a reference to a
     * half-built instance to another thread.
     */
    private static volatile AudioSlotDevice instance = null;

    static AudioSlotDevice getInstance() {

        if (instance == null) {
            synchronized (AudioSlotDevice.class) {
                if (instance == null) {

                    instance = new AudioSlotDevice();
                }
            }
        }

        return instance;
    }

    /**
     * The client id is set once here, before any connect; connect only calls init and does not set
     * it again.
     */
    protected AudioSlotDevice() {
        EsConfig config = EsConfig.load(LibraryLoader.getContext());
        Logger.debug(TAG, "ClientId: " + config.getClientId(getType()));
        AudioComm.getInstance().setClientId(config.getClientId(getType()));

        HeadsetPlug hp = new HeadsetPlug();
        hp.setListener(new AudioHeadsetListener(this));

        hp.register(LibraryLoader.getContext());

        // Posting builds CallStateListener on the main thread, whose looper PhoneStateListener
        // uses to deliver its callbacks.
        TaskRunner.mainHandler.post(new PhoneListenerRegistrar(this));
    }

    @Override
    public synchronized int transmit(byte[] message, int messageSize, byte[] response, int[] responseSize) {
        return AudioComm.getInstance().transfer(message, messageSize, response, responseSize);
    }

    @Override
    public synchronized boolean connect() {
        boolean result = false;

        AudioComm.getInstance().init(LibraryLoader.getContext());

        // A connect state of 0 sets state 0 and returns false.
        if (AudioComm.getInstance().getConnectState() == 0) {
            setState(0);
        } else {
            setState(2);

            try {
                // A BluetoothException while reading the serial is only logged, and connect still
                // returns true.
                getDeviceSerial();

                if (PhoneWhitelist.isDeviceListed()) {
                    Logger.info(TAG, "detect audio com at the bottom, toggle it");
                    // Runs on its own thread, so connect returns without waiting for the slot-2
                    // switch.
                    new AudioToggleThread(this).start();
                }
            } catch (BluetoothException e) {
                Logger.error(TAG, e.getLocalizedMessage());
            }

            result = true;
        }

        return result;
    }

    @Override
    public synchronized void disconnect() {
        AudioComm.getInstance().disconnect();
        AudioComm.getInstance().release();
        setState(0);
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getId() {
        return hashCode();
    }

    @Override
    protected int getCommunicatorType() {
        return 1;
    }

    /**
     * Unlike disconnect, this method is not synchronized. It also marks the native driver not
     * ready before disconnecting and releasing AudioComm.
     */
    public void restartAudio() {
        AudioComm audioComm = AudioComm.getInstance();
        Native.AUDIOSetDrvReady(0);
        audioComm.disconnect();

        audioComm.release();
        setState(0);
    }
}
