/*
 * Runnable started from BleSlotDevice's constructor that applies the stored BleConfig settings on
 * a separate thread.
 */
package com.mividex.slotapi;

import com.mividex.config.BleConfig;
import com.mividex.support.LibraryLoader;

class BleInitTask implements Runnable {

    final BleSlotDevice device;

    BleInitTask(BleSlotDevice device) {
        super();

        this.device = device;
    }

    @Override
    public void run() {
        BleConfig.getInstance(LibraryLoader.getContext()).applySettings();
    }
}
