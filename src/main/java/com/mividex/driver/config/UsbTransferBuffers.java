/*
 * Exchanges the static send buffer over USB through the helper given to setUsbHelper, recording
 * the reply length in receiveLength after seeding it with the 8192-byte receive capacity.
 */
package com.mividex.driver.config;

import com.mividex.driver.usb.usbcomm.UsbCommHelper;

public class UsbTransferBuffers {

  protected static byte[] sendBuffer = new byte[8192];
  protected static int sendOffset = 0;

  protected static byte[] receiveBuffer = new byte[8192];
  protected static int receiveLength = 0;

  private static UsbCommHelper usbHelper = null;

  protected static int transceive() {
    int ret = 0;
    int[] receiveLengthHolder = new int[1];
    receiveLengthHolder[0] = receiveBuffer.length;
    // setUsbHelper must have been called first, since usbHelper is dereferenced directly.
    ret = usbHelper.sendApdu(sendBuffer, sendOffset,
        receiveBuffer, receiveLengthHolder);
    receiveLength = receiveLengthHolder[0];
    return ret;
  }

  public static void setUsbHelper(UsbCommHelper usbCommHelper) {
    usbHelper = usbCommHelper;
  }
}
