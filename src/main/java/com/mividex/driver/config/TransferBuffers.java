/*
 * Exchanges the static send buffer over BLE through BleCommHelper.exchange, storing the reply in
 * receiveBuffer and its length, seeded with the 8192-byte capacity, in receiveLength.
 */
package com.mividex.driver.config;

import com.mividex.driver.ble.BleCommHelper;

public class TransferBuffers {

  protected static byte[] sendBuffer = new byte[8192];
  protected static int sendOffset = 0;

  protected static byte[] receiveBuffer = new byte[8192];
  protected static int receiveLength = 0;

  protected static int transceive() {
    int ret = 0;
    int[] receiveLengthHolder = new int[1];
    receiveLengthHolder[0] = receiveBuffer.length;
    ret = BleCommHelper.exchange(sendBuffer, sendOffset, receiveBuffer, receiveLengthHolder);
    receiveLength = receiveLengthHolder[0];
    return ret;
  }

}
