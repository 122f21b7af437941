/*
 * Passes each block of samples from RecordThread to the driver's data thread. The block goes as
 * message 1, with its length in arg1 and the array itself in obj. Nothing is posted while the
 * driver's handler is null, which is the case whenever the player and recorder are released.
 */
package com.mividex.driver.audio;

import android.os.Message;

final class AudioDataForwarder implements RecordThread.Listener
{
    final AudioDriver engine;

    AudioDataForwarder(AudioDriver engine)
    {
        this.engine = engine;
    }

    @Override
    public final void onData(short[] data, int length)
    {
        if (engine.dataHandler != null)
        {
            Message msg = engine.dataHandler.obtainMessage(1, length, 0, data);
            engine.dataHandler.sendMessage(msg);
        }
    }
}
