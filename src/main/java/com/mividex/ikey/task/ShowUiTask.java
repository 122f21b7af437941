/*
 * Packages one UI event and its message as a Runnable that passes them to the callback's onShowUI
 * when run.
 */
package com.mividex.ikey.task;

import com.mividex.device.ResultCallback;

class ShowUiTask implements Runnable {
  final KeyInterfaceImpl owner;
  private final ResultCallback callback;
  private final ResultCallback.UiEvent state;
  private final String message;

  ShowUiTask(KeyInterfaceImpl owner, ResultCallback callback, ResultCallback.UiEvent state,
      String message) {
    this.owner = owner;
    this.callback = callback;
    this.state = state;
    this.message = message;
  }

  @Override
  public void run() {
    // With no callback the event is dropped silently.
    if (callback != null) {
      callback.onShowUI(state, message);
    }
  }
}
