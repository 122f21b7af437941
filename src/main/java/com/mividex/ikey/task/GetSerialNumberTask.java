/*
 * Reads the serial number from the connected key and posts it with ES_SUCCESS. Without a live
 * connection it posts ES_NO_DEVICE, and any Bluetooth failure becomes ES_OPERATION_FAILED. Each
 * path closes the loading UI before posting.
 */
package com.mividex.ikey.task;

import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.slotapi.BluetoothException;

class GetSerialNumberTask implements Runnable {
  private final ResultCallback callback;
  final KeyInterfaceImpl owner;

  GetSerialNumberTask(KeyInterfaceImpl owner, ResultCallback callback) {
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public void run() {
    try {
      if (owner.keyConnection != null && owner.keyConnection.isConnected()) {
        String serialNumber = owner.keyConnection.getDeviceSerial();
        owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "获取序列号结束");
        // On success the data slot carries the serial string itself rather than an error message.
        owner.postResult(callback, ErrorCode.ES_SUCCESS, serialNumber, null);
      } else {
        owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "获取序列号结束");
        owner.postResult(callback, ErrorCode.ES_NO_DEVICE,
            CodeMapper.errorMessage(ErrorCode.ES_NO_DEVICE), null);
      }
    } catch (BluetoothException e) {
      // Every Bluetooth error collapses into one generic code here; the exception's error index is
      // not mapped.
      owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "获取序列号结束");
      owner.postResult(callback, ErrorCode.ES_OPERATION_FAILED,
          CodeMapper.errorMessage(ErrorCode.ES_OPERATION_FAILED), null);
    }
  }
}
