/*
 * Serves as the ApduSender when no connection is live: each send is logged and returns -530573567,
 * the same code a stopped ProcessThread gives, without touching its arguments.
 */
package com.mividex.driver.transport;

import com.mividex.driver.util.Logger;

final class EmptyApduSender implements BluetoothService.ApduSender
{
    final BluetoothService service;

    EmptyApduSender(BluetoothService service) {
        this.service = service;
    }

    @Override
    public final int send(byte[] sendApdu, int sendApduLength, byte[] rspApdu, int[] rspApduLength) {
        Logger.debug("BluetoothService", "Empty ApduSender");
        return -530573567;
    }
}
