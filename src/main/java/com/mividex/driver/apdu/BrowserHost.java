package com.mividex.driver.apdu;

/**
 * Listener for devices found by a classic discovery, held in ClassicBluetoothApi.scanListener.
 */
public interface BrowserHost
{
}
