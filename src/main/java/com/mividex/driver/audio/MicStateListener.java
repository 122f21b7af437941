/*
 * On each headset broadcast it copies the plugged-in flag into AudioDriver.isMicOn, which
 * isHeadsetMicOn returns; the device name and microphone arguments are not used.
 */
package com.mividex.driver.audio;

final class MicStateListener implements HeadsetPlug.HeadsetListener
{
    final AudioDriver engine;

    MicStateListener(AudioDriver engine)
    {
        this.engine = engine;
    }

    @Override
    public final void onHeadsetChanged(String device, boolean isHeadsetOn, boolean isMicOn)
    {
        AudioDriver.isMicOn = isHeadsetOn;
    }
}
