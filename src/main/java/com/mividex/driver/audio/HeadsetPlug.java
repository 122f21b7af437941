/*
 * Watches headset plug broadcasts and passes each one to a single listener as a device name, a
 * plugged-in flag and a microphone flag. register and unregister are idempotent around one
 * receiver, and the receiver runs on the main thread because no handler is given.
 */
package com.mividex.driver.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HeadsetPlug
{
    private HeadsetPlugReceiver plugReceiver = null;
    private Context mContext = null;
    private HeadsetListener listener;

    public HeadsetPlug()
    {
        listener = null;
        plugReceiver = null;
        mContext = null;
    }

    public void setListener(HeadsetListener listener)
    {
        this.listener = listener;
    }

    public void register(Context context)
    {
        if (context == null)
            return;
        // A second register while one receiver is live does nothing.
        if (plugReceiver != null)
            return;

        plugReceiver = new HeadsetPlugReceiver();
        IntentFilter stateFilter = new IntentFilter();
        stateFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        mContext = context.getApplicationContext();
        mContext.registerReceiver(plugReceiver, stateFilter);
    }

    public void unregister()
    {
        if (mContext == null)
            return;
        if (plugReceiver == null)
            return;
        // Leaves mContext set, so a later register works again because plugReceiver is null.
        mContext.unregisterReceiver(plugReceiver);
        plugReceiver = null;
    }

    public class HeadsetPlugReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (listener != null)
            {
                // Missing extras count as 0, so the flags are false, and a missing name becomes an
                // empty string.
                boolean isHeadsetOn = intent.getIntExtra("state", 0) != 0;
                boolean isMicOn = intent.getIntExtra("microphone", 0) == 0 ? false : true;
                String device = intent.getStringExtra("name");
                if (device == null)
                    device = "";
                listener.onHeadsetChanged(device, isHeadsetOn, isMicOn);
            }
        }
    }

    public interface HeadsetListener
    {
        void onHeadsetChanged(String device, boolean isHeadsetOn, boolean isMicOn);
    }
}
