/*
 * Holds static send and receive buffers that one call exchanges through the transceiver given to
 * setTransceiver, sending sendOffset bytes and recording the reply length in receiveLength.
 */
package com.mividex.driver.config;

import com.mividex.driver.apdu.transport.ApduTransceiver;

public class BtTransferBuffers {

  protected static byte[] sendBuffer = new byte[8192];
  protected static int sendOffset = 0;

  protected static byte[] receiveBuffer = new byte[8192];
  protected static int receiveLength = 0;

  private static ApduTransceiver transceiver = null;

  protected static int transceive() {
    int ret = 0;
    int[] receiveLengthHolder = new int[1];
    receiveLengthHolder[0] = receiveBuffer.length;
    if (transceiver != null) {
      ret = transceiver.transceive(sendBuffer, sendOffset,
          receiveBuffer, receiveLengthHolder);
    } else {
      // With no transceiver the holder keeps its seeded 8192, so receiveLength reads as the full
      // capacity beside this error code.
      ret = -530573567;
    }
    receiveLength = receiveLengthHolder[0];
    return ret;
  }

  public static void setTransceiver(ApduTransceiver transceiver) {
    BtTransferBuffers.transceiver = transceiver;
  }
}
