/*
 * Declares the listener that receives BaseDevice.AuthKey packets, with or without payload bytes.
 */
package com.mividex.slotapi;

public interface DeviceCallbacks {
    interface Listener {
        void onPacketData(BaseDevice.AuthKey packet, int length, byte[] data);

        void onPacket(BaseDevice.AuthKey packet);
    }
}
