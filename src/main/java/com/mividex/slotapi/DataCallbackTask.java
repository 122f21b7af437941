/*
 * Runnable carrying a status and data array to ResultCallback.onData. The array is held by
 * reference, so caller changes made before run are seen.
 */
package com.mividex.slotapi;

class DataCallbackTask implements Runnable {

    private final ResultCallback callback;
    private final byte[] data;
    private final int status;

    final AbstractSlotApi device;

    DataCallbackTask(AbstractSlotApi device, ResultCallback callback, int status, byte[] data) {
        super();

        this.device = device;
        this.callback = callback;
        this.status = status;
        this.data = data;
    }

    @Override
    public void run() {
        callback.onData((BaseDevice) device, status, data);
    }
}
