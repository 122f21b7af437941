/*
 * Singleton front end to the USB transport for APDU exchange. Both transceive methods and
 * start/stop reach UsbTransport only on API level 12 or higher; below that the exchanges return an
 * error code and start/stop only toggle the started flag. The flag makes repeated start or stop
 * calls initialise or release the transport once. transceiveBuffers works on the shared static
 * buffers and lengths, while transceive takes the caller's arrays.
 */
package com.mividex.driver.config;

import android.content.Context;
import android.os.Build;

import com.mividex.driver.usb.UsbTransport;

import java.util.Observable;

public class UsbConnection {

  public static final int MODE_NONE = 0;

  public static final int MODE_STANDARD = 1;

  public static final int MODE_EXTENDED = 2;

  private static final int MIN_SDK_VERSION = 12;

  public static int pendingLength = 0;

  public static int sendLength = 0;

  public static int receiveLength = 0;

  public static final byte[] sendBuffer = new byte[8192];

  public static final byte[] receiveBuffer = new byte[8192];

  static int[] lengthHolder = new int[1];

  private static volatile UsbConnection instance = null;

  private boolean started = false;

  private UsbConnection() {

  }

  /**
   * Double-checked locking on the volatile field yields a single instance even when first calls
   * race.
   */
  public static UsbConnection getInstance() {
    if (instance == null) {
      synchronized (UsbConnection.class) {
        if (instance == null) {
          instance = new UsbConnection();
        }
      }
    }
    return instance;
  }

  /**
   * Sends sendLength bytes of sendBuffer; receiveLength changes only on the supported path and
   * keeps its old value otherwise.
   */
  public static synchronized int transceiveBuffers() {
    int ret;
    if (Build.VERSION.SDK_INT >= MIN_SDK_VERSION) {
      ret = UsbTransport.getInstance().transmitApdu(sendBuffer, sendLength, receiveBuffer, lengthHolder);
      receiveLength = lengthHolder[0];
    } else {
      ret = -530573311;
    }
    return ret;
  }

  public synchronized int transceive(byte[] apduInput, int apduInputLength, byte[] apduOutput, int[] apduOutputLength) {
    int ret;
    if (Build.VERSION.SDK_INT >= MIN_SDK_VERSION) {
      ret = UsbTransport.getInstance().transmitApdu(apduInput, apduInputLength, apduOutput, apduOutputLength);
    } else {
      ret = -530573311;
    }
    return ret;
  }

  public Observable observeEvents() {
    return UsbTransport.getInstance();
  }

  public synchronized void start(Context context) {
    if (!started) {
      if (Build.VERSION.SDK_INT >= MIN_SDK_VERSION) {
        UsbTransport.getInstance().init(context.getApplicationContext());
      }
      started = true;
    }
  }

  public synchronized void stop() {
    if (started) {
      if (Build.VERSION.SDK_INT >= MIN_SDK_VERSION) {
        UsbTransport.getInstance().release();
      }
      started = false;
    }
  }

  public int getStatus() {
    return UsbTransport.getInstance().getStatus();
  }
}
