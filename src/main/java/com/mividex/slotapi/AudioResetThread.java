/*
 * Runs the audio teardown off the callback thread, calling disconnect first and notifyDisconnected
 * only after it.
 */
package com.mividex.slotapi;

class AudioResetThread extends Thread {

    final AudioHeadsetListener owner;

    AudioResetThread(AudioHeadsetListener owner) {
        super();

        this.owner = owner;
    }

    @Override
    public void run() {
        owner.owner.disconnect();
        owner.owner.notifyDisconnected();
    }

}
