/*
 * responseLength is an array so that the call can hand a length back through it.
 */
package com.mividex.driver.apdu.transport;

/**
 * Carries one command APDU to the key and returns its response; 0 on success.
 */
public interface ApduTransceiver
{
    int transceive(byte[] apdu, int apduLength, byte[] response, int[] responseLength);
}
