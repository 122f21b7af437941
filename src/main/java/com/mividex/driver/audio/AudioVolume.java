/*
 * Controls the music stream volume and turns off output effects for the audio link. The volume at
 * construction is kept so that restoreVolume can put it back. setSafeVolume and adjustForFlags put
 * the stream at its maximum or two steps below. disableEffects unloads the sound effects, binds a
 * vendor effect service through DolbyDisabler, sends a disable broadcast, and sets a parameter on
 * one manufacturer's devices.
 */
package com.mividex.driver.audio;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;

import com.mividex.driver.util.Logger;

public class AudioVolume
{
    static final String TAG = AudioVolume.class.getSimpleName();

    /**
     * The music-stream volume read once in the constructor. restoreVolume always returns to this
     * value, not to whatever the volume was just before setSafeVolume.
     */
    private int originalVolume = 0;
    private Context context = null;

    private AudioManager audioManager;

    public AudioVolume(Context context)
    {
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public final void adjustForFlags(int flags)
    {
        int currentVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example with a maximum of 15: flag bit 16384 sets 15, and otherwise 13. The stream is
        // only written when the current volume differs from the target.
        if ((flags & 16384) != 0)
        {
            if (currentVolume != maxVolume)
            {
                this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }
        else if (currentVolume != maxVolume - 2)
        {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume - 2, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    public final boolean isWiredHeadsetOn()
    {
        return audioManager.isWiredHeadsetOn();
    }

    public final void setSafeVolume()
    {
        int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume -= 2;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        // If the stream reads back below the target, the same volume is set again with
        // FLAG_SHOW_UI.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < volume)
        {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        }
    }

    public final void restoreVolume()
    {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public final void disableEffects()
    {
        audioManager.unloadSoundEffects();
        DolbyDisabler disabler = new DolbyDisabler(context);
        disabler.bindDolbyService();
        // The broadcast goes to any receiver with "enable" set to 0, whether or not one exists.
        Intent broadcast = new Intent("com.xiaomi.action_dolby_update");
        broadcast.putExtra("enable", 0);
        context.sendBroadcast(broadcast);
        if (0 == "samsung".compareToIgnoreCase(Build.MANUFACTURER))
        {
            audioManager.setParameters("toMono=0");
        }
    }

    /**
     * Binding is asynchronous. DolbyConnection does the actual work on connect and unbinds itself,
     * so a fresh disabler is built for each disableEffects call.
     */
    static final class DolbyDisabler
    {
        Context context = null;
        ServiceConnection dolbyConnection = new DolbyConnection(this);

        public DolbyDisabler(Context context)
        {
            this.context = context.getApplicationContext();
        }

        public final void bindDolbyService()
        {
            try
            {
                Intent intentDolby = new Intent("android.media.dolby.IDolbyMobileSystemInterface");
                // bindService returns false when no service handles this action. That is only
                // logged.
                boolean ret = context.bindService(intentDolby, dolbyConnection, Context.BIND_AUTO_CREATE);
                if (!ret)
                    Logger.debug(TAG, "bind service failed");
                else
                    Logger.debug(TAG, "bind service success");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }
}
