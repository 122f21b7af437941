/*
 * Sends APDUs to an NFC tag over the IsoDep given to setIsoDep, serialising calls on the instance.
 * Each request is cut to its given length and sent, then the reply is copied into the caller's
 * output array with its length in outLen[0]; a missing IsoDep or an IOException yields the error
 * code.
 */
package com.mividex.driver.nfc;

import android.nfc.tech.IsoDep;

import com.mividex.driver.util.Logger;

import java.io.IOException;

public class NfcTransceiver {
  private static final String TAG = NfcTransceiver.class.getSimpleName();

  private IsoDep isoDep;

  /**
   * The IsoDep of the key's tag, connected by whoever read the tag.
   */
  public final synchronized void setIsoDep(IsoDep isoDep) {
    this.isoDep = isoDep;
  }

  public final synchronized int transceive(byte[] adpuInput, int adpuInputLength, byte[] adpuOutput, int[] adpuOutputLength) {
    return (isoDep == null) ? -530573055 : transceive(isoDep, adpuInput, adpuInputLength, adpuOutput, adpuOutputLength);
  }

  private static int transceive(IsoDep isoDep, byte[] apduInArray, int inLen,
                                byte[] apduOutArray, int[] outLen) {
    int ret = 0;
    byte[] apduOut = null;
    // Copies only the first inLen bytes, since IsoDep.transceive sends the whole array it
    // receives.
    byte[] apduIn = new byte[inLen];

    System.arraycopy(apduInArray, 0, apduIn, 0, inLen);
    Logger.debug(TAG, "Send " + toHex(apduInArray, inLen));
    try {
      apduOut = isoDep.transceive(apduIn);
    } catch (IOException e) {
      e.printStackTrace();
      ret = -530573055;
    }

    // After an IOException apduOut stays null, so outLen keeps the caller's value.
    if (apduOut != null && apduOutArray != null && outLen != null) {
      System.arraycopy(apduOut, 0, apduOutArray, 0, apduOut.length);
      outLen[0] = apduOut.length;
    }

    Logger.debug(TAG, "Receive " + toHex(apduOutArray, outLen[0]));
    return ret;
  }

  private static StringBuffer toHex(byte[] data, int dataLen) {
    StringBuffer str = new StringBuffer();
    for (int i = 0; i < dataLen; i++) {
      str.append(String.format("%02x", data[i]));
    }

    return str;
  }
}
