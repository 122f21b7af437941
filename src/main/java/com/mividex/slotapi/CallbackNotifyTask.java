/*
 * Runnable that delivers onComplete for a device; the cast throws ClassCastException if the device
 * is not a BaseDevice.
 */
package com.mividex.slotapi;

class CallbackNotifyTask implements Runnable {

    private final ResultCallback callback;

    final AbstractSlotApi device;

    CallbackNotifyTask(AbstractSlotApi device, ResultCallback callback) {
        super();

        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onComplete((BaseDevice) device);
    }
}
