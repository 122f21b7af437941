/*
 * Runnable that calls device.signMessageWithPolling with the stored slot, key index, oldPin,
 * newPin, callback and the fixed value 400. A BluetoothException is only printed, so on that
 * failure this task sends the callback nothing itself.
 */
package com.mividex.slotapi;

class TimeoutCommandTask implements Runnable {

    private final ResultCallback callback;

    private final int slotId;
    private final int keyIndex;
    private final String oldPin;
    private final String newPin;

    final AbstractSlotApi device;

    TimeoutCommandTask(AbstractSlotApi device, int slotId, int keyIndex, String oldPin, String newPin,
            ResultCallback callback) {
        super();

        this.device = device;
        this.slotId = slotId;
        this.keyIndex = keyIndex;
        this.oldPin = oldPin;
        this.newPin = newPin;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            device.signMessageWithPolling(slotId, keyIndex, oldPin, newPin, callback, 400);
        } catch (BluetoothException e) {
            e.printStackTrace();
        }
    }

}
