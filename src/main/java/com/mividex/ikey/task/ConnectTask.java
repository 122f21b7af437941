/*
 * Connects the owner's existing key connection after registering the owner's connect listener,
 * closes the loading UI and reports ES_SUCCESS or ES_COMM_ERROR. It needs keyConnection to be
 * created by an earlier step; otherwise it throws instead of posting a result.
 */
package com.mividex.ikey.task;

import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.support.Logger;

/**
 * 处理连接请求
 */
class ConnectTask implements Runnable {
  private final ResultCallback callback;
  final KeyInterfaceImpl owner;

  ConnectTask(KeyInterfaceImpl owner, ResultCallback callback) {
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public void run() {
    if (owner.keyConnection == null) {
      //连接之前，需要确保 KeyConnection对象已经初始化
      throw new RuntimeException("device maybe not initialized");
    }
    // The listener is attached before connect() so events raised during the attempt can reach the
    // owner.
    owner.keyConnection.addListener(owner.connectListener);

    // connect() returns the outcome directly, so the result is posted on this same thread.
    boolean result = owner.keyConnection.connect();
    if (result) {
      owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "连接结束");
      owner.postResult(callback, ErrorCode.ES_SUCCESS,
          CodeMapper.errorMessage(ErrorCode.ES_SUCCESS), null);
      Logger.info(KeyInterfaceImpl.TAG, "IkeyInterfaceImpl  connectKey exit");
    } else {
      owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "连接结束");
      owner.postResult(callback, ErrorCode.ES_COMM_ERROR,
          CodeMapper.errorMessage(ErrorCode.ES_COMM_ERROR), null);
      Logger.info(KeyInterfaceImpl.TAG, "IkeyInterfaceImpl  connectKey exit");
    }
  }
}
