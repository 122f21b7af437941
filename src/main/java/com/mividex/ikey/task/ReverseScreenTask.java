/*
 * Calls selectSlot(0) on the owner's connection, then closes the loading UI and posts either
 * success or an error mapped from the BluetoothException's error index.
 */
package com.mividex.ikey.task;

import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.slotapi.BluetoothException;
import com.mividex.support.Logger;

class ReverseScreenTask implements Runnable {
    final KeyInterfaceImpl owner;
    private final ResultCallback callback;

    ReverseScreenTask(KeyInterfaceImpl owner, ResultCallback callback) {
        this.owner = owner;
        this.callback = callback;

    }

    @Override
    public void run() {
        Logger.info(KeyInterfaceImpl.TAG, "IkeyInterfaceImpl  reverseScreen enter");
        try {
            owner.keyConnection.selectSlot(0);
            owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "连接结束");
            owner.postResult(callback, ErrorCode.ES_SUCCESS, CodeMapper.errorMessage(ErrorCode.ES_SUCCESS), null);
        } catch (BluetoothException e) {
            // The error index is mapped once, and the code is reused for the log line, the message
            // and the posted result.
            ErrorCode code = CodeMapper.toErrorCode(e.getErrorIndex());
            android.util.Log.e(KeyInterfaceImpl.TAG, CodeMapper.errorMessage(code));
            owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "旋转结束");
            owner.postResult(callback, code, CodeMapper.errorMessage(code), null);
            // The exit message is logged only after a failure; the success path returns without
            // it.
            Logger.info(KeyInterfaceImpl.TAG, "IkeyInterfaceImpl  reverseScreen exit");
        }
    }
}
