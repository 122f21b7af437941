/*
 * Reacts to HeadsetPlug changes: when the reported accessory has no microphone, it starts an
 * AudioResetThread that tears down the owning AudioSlotDevice.
 */
package com.mividex.slotapi;

import com.mividex.driver.audio.HeadsetPlug;

class AudioHeadsetListener implements HeadsetPlug.HeadsetListener {

    final AudioSlotDevice owner;

    AudioHeadsetListener(AudioSlotDevice owner) {
        super();

        this.owner = owner;
    }

    @Override
    public void onHeadsetChanged(String audioPortType, boolean supportsMicrophone, boolean supportsRemote) {
        if (!supportsMicrophone) {
            new AudioResetThread(this).start();
        }
    }

}
