/*
 * A one-method sink that keeps ApduChannel apart from the link it writes to.
 */
package com.mividex.driver.apdu;

/**
 * Where ApduChannel writes its frames; false when they could not be sent.
 */
public interface Transmitter
{
    boolean send(byte[] data, int length);
}
