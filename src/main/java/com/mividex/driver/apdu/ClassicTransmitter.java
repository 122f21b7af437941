/*
 * A Transmitter that passes each frame unchanged to the api's write, so its result is exactly what
 * write reports.
 */
package com.mividex.driver.apdu;

/**
 * Sends ApduChannel's frames over the RFCOMM link of a ClassicBluetoothApi.
 */
final class ClassicTransmitter implements Transmitter
{
    final ClassicBluetoothApi api;

    ClassicTransmitter(ClassicBluetoothApi api) {
        this.api = api;
    }

    @Override
    public final boolean send(byte[] data, int length) {
        return api.write(data, length);
    }
}
