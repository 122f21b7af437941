/*
 * Background thread that asks its AudioSlotDevice to select slot 2, logging any BluetoothException
 * because run cannot throw it.
 */
package com.mividex.slotapi;

import com.mividex.support.Logger;

class AudioToggleThread extends Thread {

    final AudioSlotDevice owner;

    AudioToggleThread(AudioSlotDevice owner) {
        super();

        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.selectSlot(2);
        } catch (BluetoothException e) {
            Logger.error(AudioSlotDevice.TAG, e.getLocalizedMessage());
        }
    }

}
