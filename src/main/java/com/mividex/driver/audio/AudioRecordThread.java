/*
 * Runs a microphone capture on its own thread with an AudioRecord at 44100 Hz, mono, 16-bit. It
 * sizes four sample packets from the platform minimum buffer and reads into them until
 * stopRecording clears the run flag. After that it stops and releases the recorder. The owner
 * calls start and then awaitReady, and later stopRecording. Both wait methods poll a flag every 10
 * ms and give up after 6000 tries, about 60 seconds.
 */
package com.mividex.driver.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.mividex.driver.util.Logger;

public class AudioRecordThread extends Thread
{
    private static final String TAG = AudioRecordThread.class.getSimpleName();
    /**
     * Four packets of iPacketSize/2 shorts each, allocated in run once the size is known.
     */
    private short[][] audioPackets = null;
    private int[] packetStatus = null;
    private int nextWrite = 0;
    private int rate = 44100;
    private boolean isThreadRun = true;
    private boolean isThreadQuit = false;

    private boolean recorderReady = false;

    public AudioRecordThread()
    {
        recorderReady = false;
        rate = 44100;
        packetStatus = new int[4];
        audioPackets = new short[4][];
    }

    /**
     * recorderReady is set even when the AudioRecord fails to open or start, so this wait ends
     * then too.
     */
    public final void awaitReady()
    {
        for (int i = 0; !recorderReady && i < 6000; ++i)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * The run flag is cleared before polling isThreadQuit. The read loop checks the flag after
     * each read, so stopping can take up to one read.
     */
    public final void stopRecording()
    {
        Logger.debug(TAG, "setStatus: stop");
        this.isThreadRun = false;

        for (int i = 0; !isThreadQuit && i < 6000; ++i)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run()
    {
        this.isThreadQuit = false;
        try
        {
            Logger.debug(TAG, "thread start");
            // The minimum buffer is in bytes, so each packet holds iPacketSize/2 shorts.
            int iMinBufferSize = AudioRecord.getMinBufferSize(this.rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            Logger.debug(TAG, "获取到最小的录音缓存为：" + iMinBufferSize);
            int iPacketSize = 8192;
            if (iPacketSize < iMinBufferSize)
            {
                iPacketSize = iMinBufferSize;
            }
            // round up to a multiple of the minimum buffer size
            iPacketSize = ((iPacketSize + iMinBufferSize) - 2) / iMinBufferSize * iMinBufferSize;
            if (iPacketSize <= iMinBufferSize * 2)
            {
                iPacketSize = iMinBufferSize * 2;
            }
            Logger.debug(TAG, "录音缓存为：" + iPacketSize);

            for (int i = 0; i < 4; ++i)
            {
                packetStatus[i] = 0;
                audioPackets[i] = new short[iPacketSize / 2];
            }

            AudioRecord that = null;

            try
            {
                that = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, this.rate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iPacketSize);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                that = null;
            }
            if (that != null)
            {
                try
                {
                    that.startRecording();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            this.recorderReady = true;
            this.nextWrite = 0;
            // A null recorder skips the loop, so the thread quits at once while still reporting
            // ready.
            while ((that != null) && (this.isThreadRun))
            {
                this.nextWrite %= 4;
                int nLen = that.read(this.audioPackets[this.nextWrite], 0, iPacketSize / 2);
                if (nLen <= 0)
                {

                    Logger.info(TAG, "recorder error! nLen = " + nLen);
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            if (that != null)
            {
                try
                {
                    that.stop();
                    that.release();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            Logger.debug(TAG, "thread quit");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Both flags are set on every exit, including after an exception, so neither wait method
        // can hang for the full timeout.
        this.recorderReady = true;
        this.isThreadQuit = true;
    }
}
