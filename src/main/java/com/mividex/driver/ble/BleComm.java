/*
 * Covers the operations on one open key link: byte I/O, buffer reset, link state and signal
 * strength, bond queries, and teardown.
 */
package com.mividex.driver.ble;

/**
 * One BLE link to a key, as BleCommHelper and the slot layer use it. BleConnectionHandle routes
 * each call to the BleConnection with the matching connect id.
 */
public interface BleComm {
    boolean write(byte[] data, int length);

    int read(byte[] buffer);

    long getConnectTime();

    boolean isDisconnected();

    void clearBuffer();

    byte getBondStatus();

    boolean disconnect();

    int getSignal();

    String saveAuthData();

    String removeBond();
}
