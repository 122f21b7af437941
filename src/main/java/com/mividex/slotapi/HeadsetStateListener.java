/*
 * Routes headset changes to the AudioConnector's handler. A microphone-capable accessory posts
 * workerTask and any other accessory posts stopTask, so both run on the handler's thread.
 */
package com.mividex.slotapi;

import com.mividex.driver.audio.HeadsetPlug;

class HeadsetStateListener implements HeadsetPlug.HeadsetListener {

    final AudioConnector target;

    HeadsetStateListener(AudioConnector target) {
        super();

        this.target = target;
    }

    @Override
    public void onHeadsetChanged(String audioPortType, boolean supportsMicrophone, boolean supportsRemote) {
        if (supportsMicrophone) {
            target.handler.post(target.workerTask);
        } else {
            target.handler.post(target.stopTask);
        }
    }
}
