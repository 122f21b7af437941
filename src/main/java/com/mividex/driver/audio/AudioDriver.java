/*
 * Runs the audio link to a device on the headset jack. start sets the volume, sets up the native
 * protocol and config, and runs a microphone AudioRecordThread. checkStatus then swaps that thread
 * for a RecordThread capture, whose blocks go through AudioDataForwarder and DataHandler to
 * AudioConfigStore. It starts the output and waits for the device's status. disable tears the
 * capture and output down again and restarts the microphone thread. readAudio exchanges command
 * bytes through AudioConfigStore. stop undoes start and saves config. isbusy is raised while
 * checkStatus or disable runs.
 */
package com.mividex.driver.audio;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.mividex.driver.DriverCodes;
import com.mividex.driver.Native;
import com.mividex.driver.config.AudioConfigStore;
import com.mividex.driver.util.Clock;
import com.mividex.driver.util.Logger;

public class AudioDriver
{
    private static final String TAG = AudioDriver.class.getSimpleName();

    // volume controller of the started driver, used by setVolume()
    private static AudioVolume activeVolume = null;

    private AudioVolume audioVolume = null;

    private RecordThread playerThread = null;

    private HandlerThread dataThread = null;

    /**
     * Package-private so AudioDataForwarder can post to it. It is non-null only between
     * initPlayerAndRecorder and releasePlayerAndRecorder.
     */
    Handler dataHandler = null;

    private static boolean isbusy = false;

    private boolean isStart = false;
    private boolean isRecorderReady = false;

    /**
     * Set to 2 when AudioOutput starts in mode 3, and to 1 after the fallback to mode 2. The value
     * is then passed to Native.InitAudioProtocol.
     */
    private int deviceMode = 1;
    private int samplingRate = 44100;
    private int playRate = 44100;

    private static volatile AudioDriver instance = null;
    private int lastState = 0;

    private Context mContext = null;

    private HeadsetPlug mHeadsetPlug = null;

    static boolean isMicOn = false;

    private byte[] buffer = new byte[8192];

    /**
     * One-element in/out length for AudioConfigStore.sendApdu. It holds the capacity of buffer on
     * the way in and the reply length on the way out.
     */
    private int[] iLen = new int[1];

    private AudioRecordThread recordThread = null;

    protected AudioDriver(Context context)
    {
        isStart = false;
        isRecorderReady = false;
        mContext = context.getApplicationContext();
        playerThread = null;

        audioVolume = new AudioVolume(mContext);
        isMicOn = audioVolume.isWiredHeadsetOn();

        mHeadsetPlug = new HeadsetPlug();
        mHeadsetPlug.setListener(new MicStateListener(this));

        AudioConfigStore.setConfigDirectory(context.getFilesDir().getAbsolutePath());
    }

    public static void setVolume(int nFlags)
    {
        if (activeVolume != null)
            activeVolume.adjustForFlags(nFlags);
    }

    private void initPlayerAndRecorder(int samplingRate, int playRate, int nFlags)
    {
        // isRecorderReady guards against starting a second data thread and a second output while
        // one set is live.
        if (!isRecorderReady)
        {
            Logger.info(TAG, "initPlayerAndRecorder ... @" + Clock.elapsedRealtime());
            dataThread = new HandlerThread("audio_data_process_thread");
            dataThread.setPriority(Thread.NORM_PRIORITY + 1);
            dataThread.start();
            dataHandler = new DataHandler(this, dataThread.getLooper());

            if (playerThread == null)
            {
                playerThread = new RecordThread(playRate);
                playerThread.setPriority(Thread.MAX_PRIORITY);
                playerThread.setListener(new AudioDataForwarder(this));
                playerThread.start();
                playerThread.awaitStart();
            }

            // Bit 2 is always added to the caller's flags, so checkStatus's flags 0 and 4 become 2
            // and 6.
            deviceMode = 2;
            if (!AudioOutput.start(nFlags | 2, samplingRate, 3))
            {
                AudioOutput.start(nFlags | 2, samplingRate, 2);
                deviceMode = 1;
            }

            Logger.info(TAG, "initPlayerAndRecorder finish@" + Clock.elapsedRealtime());
            isRecorderReady = true;
        }
    }

    public static boolean isBusy()
    {
        return isbusy;
    }

    private void setRecordThreadRunning(boolean isThreadRunning)
    {
        if (recordThread != null && !isThreadRunning)
        {
            recordThread.stopRecording();
            recordThread = null;
        }
        else if (recordThread == null && isThreadRunning)
        {
            recordThread = new AudioRecordThread();
            recordThread.start();
            recordThread.awaitReady();
        }
    }

    public static boolean isHeadsetMicOn()
    {
        return isMicOn;
    }

    private void releasePlayerAndRecorder()
    {
        if (isRecorderReady)
        {
            Logger.info(TAG, "releasePlayerAndRecorder ...@" + Clock.elapsedRealtime());
            if (playerThread != null)
            {
                // The capture thread is stopped before the looper quits, so no new sample message
                // arrives after removeMessages clears the queue.
                playerThread.requestStop();
                playerThread.stopAndWait();
                playerThread = null;
            }
            if (dataHandler != null)
            {
                dataHandler.getLooper().quit();
                dataHandler.removeMessages(1);
                dataHandler = null;
            }
            dataThread = null;

            AudioOutput.stop2();

            try
            {
                // A 100 ms pause before isRecorderReady is cleared, so the next
                // initPlayerAndRecorder starts at least that long after the output stopped.
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            Logger.info(TAG, "releasePlayerAndRecorder finish@" + Clock.elapsedRealtime());
            isRecorderReady = false;
        }
    }

    public final synchronized int readAudio(byte[] apdu, int apduLength, byte[] response, int[] responseSize)
    {
        int err = 0;
        // Resets the capacity on every call, because sendApdu overwrites iLen[0] with the length
        // of the last reply.
        iLen[0] = buffer.length;
        err = AudioConfigStore.sendApdu(apdu, apduLength, buffer, iLen);
        if (err != 0)
            return err;
        // Example: a 300-byte reply and a 256-byte response array give the error code, and
        // responseSize stays untouched. With a null response the reply is dropped and 0 is
        // returned.
        if (response != null && responseSize != null && response.length >= iLen[0])
        {
            responseSize[0] = iLen[0];
            System.arraycopy(buffer, 0, response, 0, iLen[0]);
        }
        else if (response != null && response.length < iLen[0])
        {
            // response buffer too small
            err = -530574077;
        }

        return err;
    }

    public final void start()
    {
        if (!isStart)
        {
            // The headset receiver and the volume controller are published first, and native init
            // runs before the protocol setup that depends on it.
            mHeadsetPlug.register(mContext);
            activeVolume = audioVolume;
            audioVolume.setSafeVolume();
            audioVolume.disableEffects();
            Native.esAudioDriverInitProvider();

            samplingRate = 44100;
            playRate = 44100;

            AudioOutput.amplitude = 8;
            setRecordThreadRunning(true);
            Native.InitAudioProtocol(deviceMode, samplingRate, playRate);
            AudioConfigStore.loadConfig();

            // Capture starts enabled only when the config loaded just above has its second flag
            // set.
            if (!AudioConfigStore.isSecondFlagSet())
            {
                AudioConfigStore.setCaptureEnabled(false);
            }
            else
            {
                AudioConfigStore.setCaptureEnabled(true);
            }

            Native.AUDIOSetDrvReady(1);
            AudioConfigStore.startSaveThread();
            isStart = true;
        }
    }

    public final void stop()
    {
        if (isStart)
        {
            // The save thread stops first and the config is saved after teardown. waitForSaveDone
            // then blocks until that save ends, before isStart is cleared.
            AudioConfigStore.stopSaveThread();
            audioVolume.restoreVolume();
            setRecordThreadRunning(false);
            mHeadsetPlug.unregister();
            releasePlayerAndRecorder();
            Native.AUDIOSetDrvReady(0);
            AudioConfigStore.saveConfig();
            activeVolume = null;
            AudioConfigStore.waitForSaveDone();
            isStart = false;
        }

    }

    /**
     * Returns 0 without touching the device when not started. Exceptions are swallowed, and a
     * throw before the status wait returns GROUP_5_CODE_5, as with no device on the jack.
     */
    public final int checkStatus()
    {
        if (!isStart)
            return 0;
        // Native.AudioWaitStatus fills these in: the device's client id byte and its error code
        // byte.
        byte[] bClientID = new byte[1];
        byte[] bErrorCode = new byte[1];
        int nResult = DriverCodes.GROUP_5_CODE_5;

        try
        {
            isbusy = true;
            // The microphone thread and any earlier capture are stopped before a fresh capture and
            // output are built for this probe.
            setRecordThreadRunning(false);
            audioVolume.setSafeVolume();
            audioVolume.disableEffects();
            releasePlayerAndRecorder();

            AudioConfigStore.loadConfig();

            // The second config flag picks output flags 4 or 0, and capture is enabled to match.
            if (!AudioConfigStore.isSecondFlagSet())
            {
                initPlayerAndRecorder(samplingRate, playRate, 0);
                AudioConfigStore.setCaptureEnabled(false);
            }
            else
            {
                initPlayerAndRecorder(samplingRate, playRate, 4);
                AudioConfigStore.setCaptureEnabled(true);
            }

            Native.InitAudioProtocol(deviceMode, playRate, samplingRate);
            audioVolume.setSafeVolume();
            audioVolume.disableEffects();
            Native.AudioSetAvailable(1);

            nResult = Native.AudioWaitStatus(false, bErrorCode, bClientID);

            if (nResult == 0)
            {
                if (AudioConfigStore.isPlugInFlagSet())
                {
                    AudioConfigStore.setCaptureEnabled(true);
                }
                else
                {
                    AudioConfigStore.setCaptureEnabled(false);
                }
            }

            // This one result resets the stored config to defaults. Every other result, success
            // included, saves the current config.
            if (nResult == -530574071)
            {
                AudioConfigStore.resetToDefault();
            }
            else
            {
                AudioConfigStore.saveConfig();
            }

            if (nResult == 0)
            {
                // Masked to 0..255, so a byte of -1 is stored as 255.
                lastState = bClientID[0] & 0xFF;

                // the device answered but reported an error code
                if (bErrorCode[0] != 0)
                {
                    nResult = -530574070;
                }
            }
        }
        catch (Exception e)
        {

        }

        isbusy = false;
        return nResult;
    }

    public final int getClientId()
    {
        return lastState;
    }

    public final synchronized void disable()
    {
        if (!isStart)
            return;
        // Unlike checkStatus, this method is synchronized, and it returns at once when the driver
        // has not been started.
        isbusy = true;
        try
        {
            audioVolume.restoreVolume();
            releasePlayerAndRecorder();

            Native.AudioSetAvailable(0);
            AudioConfigStore.saveConfig();
            // After teardown the microphone thread is started again, which leaves the driver as it
            // was just after start.
            setRecordThreadRunning(true);

        }
        catch (Exception e)
        {

        }
        isbusy = false;
    }
}
