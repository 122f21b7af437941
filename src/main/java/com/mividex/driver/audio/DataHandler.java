/*
 * Runs on the driver's data-processing thread. It passes each sample block posted as message 1 to
 * AudioConfigStore.processRecordSamples, with arg1 as the valid length, and ignores any other
 * message.
 */
package com.mividex.driver.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mividex.driver.config.AudioConfigStore;

final class DataHandler extends Handler
{
    final AudioDriver engine;

    DataHandler(AudioDriver engine, Looper looper)
    {
        super(looper);
        this.engine = engine;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        switch (msg.what)
        {
        case 1:
            AudioConfigStore.processRecordSamples((short[]) msg.obj, msg.arg1);
            break;
        }
    }
}
