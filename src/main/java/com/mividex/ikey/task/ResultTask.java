/*
 * Packages one finished result, its code, data and extra, as a Runnable that hands them to the
 * callback's onResult when run.
 */
package com.mividex.ikey.task;

import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;

/**
 * 将结果通知回调
 */
class ResultTask implements Runnable {
  private final ErrorCode code;
  private final Object data;
  private final Object extra;
  private final ResultCallback callback;
  final KeyInterfaceImpl owner;

  ResultTask(KeyInterfaceImpl owner, ResultCallback callback, ErrorCode code, Object data,
      Object extra) {
    this.owner = owner;
    this.callback = callback;
    this.code = code;
    this.data = data;
    this.extra = extra;
  }

  @Override
  public void run() {
    // A null callback makes the task do nothing, so results can be posted for callers that passed
    // none.
    if (callback != null) {
      callback.onResult(code, data, extra);
    }
  }
}
