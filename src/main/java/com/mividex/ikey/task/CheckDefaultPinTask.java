/*
 * Tells the caller whether the connected key still uses its default PIN by reading slot 1's info
 * and posting ES_DEFAULT_PIN or ES_NOT_DEFAULT_PIN through the owner. With no live connection it
 * posts ES_NO_DEVICE instead.
 */
package com.mividex.ikey.task;

import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.slotapi.BluetoothException;

/**
 * 检查key是否仍在使用默认密码
 */
class CheckDefaultPinTask implements Runnable {
  private final ResultCallback callback;
  final KeyInterfaceImpl owner;

  CheckDefaultPinTask(KeyInterfaceImpl owner, ResultCallback callback) {
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public void run() {
    try {
      if (owner.keyConnection != null && owner.keyConnection.isConnected()) {
        int[] state = owner.keyConnection.getSlotInfo(1);
        owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "验证Pin结束");

        // The third element of the slot info equal to 1 selects the default-PIN result; any other
        // value, including 0, reports non-default.
        if (1 == state[2]) {
          owner.postResult(callback, ErrorCode.ES_DEFAULT_PIN, "默认密码", null);
        } else {
          owner.postResult(callback, ErrorCode.ES_NOT_DEFAULT_PIN, "非默认密码", null);
        }
      } else {
        owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "修改密码完成");
        owner.postResult(callback, ErrorCode.ES_NO_DEVICE,
            CodeMapper.errorMessage(ErrorCode.ES_NO_DEVICE), null);
      }
    } catch (BluetoothException e) {
      // Bluetooth failures are mapped through the owner's checkState before posting, and this path
      // sends no close-loading UI event, only the result.
      owner.postResult(callback, owner.checkState(e.getErrorIndex()),
          CodeMapper.errorMessage(owner.checkState(e.getErrorIndex())), null);
    }
  }
}
