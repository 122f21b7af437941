/*
 * Holds one process-wide AudioDriver behind a lazily built singleton and tracks whether that
 * driver has been started. init starts the driver, getConnectState probes it and maps the probe
 * result to a state number, transfer sends a command through it, and release stops it. The probe
 * and transfer need init to have run first. Every instance method except setClientId locks on the
 * instance, so these calls never overlap.
 */
package com.mividex.driver.audio;

import android.content.Context;

import com.mividex.driver.Native;
import com.mividex.driver.util.Logger;

public class AudioComm
{

    private static final String TAG = AudioComm.class.getSimpleName();
    /**
     * volatile, so a thread passing the unlocked null check in getInstance sees a fully built
     * object.
     */
    private static volatile AudioComm instance = null;
    private AudioDriver audioDriver = null;

    private boolean connected = false;
    /**
     * The client id the caller expects the device to report; 0 turns off the mismatch check in
     * getConnectState.
     */
    private int clientId = 0;

    private AudioComm()
    {
        audioDriver = null;
        connected = false;
        clientId = 0;
    }

    public static AudioComm getInstance()
    {
        if (instance == null)
        {
            synchronized (AudioComm.class)
            {
                if (instance == null)
                    instance = new AudioComm();
            }
        }
        return instance;
    }

    public static void interruptPhoneState()
    {
        Native.SetPhoneStateInterrupted();
    }

    public static void resumePhoneState()
    {
        Native.CleanPhoneStateInterrupted();
    }

    public final void setClientId(int clientId)
    {
        this.clientId = clientId;
    }

    public final synchronized void init(Context context)
    {
        if (!connected)
        {
            // The driver is built once and kept after release, so a later init restarts the same
            // driver.
            if (audioDriver == null)
            {
                audioDriver = new AudioDriver(context.getApplicationContext());
            }
            audioDriver.start();
            connected = true;
            Logger.info(TAG, "AudioComm init");
        }
    }

    public final synchronized void release()
    {
        if (connected)
        {
            audioDriver.stop();
            connected = false;
            Logger.info(TAG, "AudioComm release");
        }
    }

    // 0 = disconnected, 1 = connected, 2 = connected but the device returned an error code
    public final synchronized int getConnectState()
    {
        int nSTate = 0;
        if (!connected)
            return nSTate;
        int err = audioDriver.checkStatus();
        if (err == 0)
            nSTate = 1;
        else if (-530574070 == err)
            nSTate = 2;

        // Example: after setClientId(5), a device reporting client id 7 is disabled and the state
        // becomes 0. connected stays true, so the next call probes again.
        if (nSTate == 1 && clientId != 0 && clientId != audioDriver.getClientId())
        {
            disconnect();
            nSTate = 0;
        }

        Logger.debug(TAG, "ClientId: " + audioDriver.getClientId());
        Logger.debug(TAG, "Connect State:" + nSTate);
        return nSTate;
    }

    public final synchronized void disconnect()
    {
        if (connected)
        {
            audioDriver.disable();
        }
    }

    /**
     * Needs init to have run first; before that audioDriver is still null.
     */
    public final synchronized int transfer(byte[] apdu, int apduLength, byte[] response, int[] responseSize)
    {
        return audioDriver.readAudio(apdu, apduLength, response, responseSize);
    }

}
