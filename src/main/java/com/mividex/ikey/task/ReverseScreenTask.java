package com.mividex.ikey.task;

import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.slotapi.BluetoothException;
import com.mividex.util.Logger;

/**
 * Selects slot 0 and reports the outcome.
 */
class ReverseScreenTask implements Runnable {
    final KeyInterfaceImpl owner;
    private final ResultCallback callback;

    ReverseScreenTask(KeyInterfaceImpl owner, ResultCallback callback) {
        this.owner = owner;
        this.callback = callback;

    }

    @Override
    public void run() {
        Logger.log(KeyInterfaceImpl.TAG, "IkeyInterfaceImpl  reverseScreen enter");
        try {
            // This is the only device call; if it returns, ES_SUCCESS is reported.
            owner.slotApi.selectSlot(0);
            KeyInterfaceImpl.showUi(owner, callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "连接结束");
            KeyInterfaceImpl.notifyResult(owner, callback, ErrorCode.ES_SUCCESS, ErrorUtil.errorMessage(ErrorCode.ES_SUCCESS), null);
        } catch (BluetoothException e) {
            ErrorCode code = ErrorUtil.toErrorCode(e.getErrorIndex());
            // The error is also written to the Android log before the UI closes.
            android.util.Log.e(KeyInterfaceImpl.TAG, ErrorUtil.errorMessage(code));
            KeyInterfaceImpl.showUi(owner, callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "旋转结束");
            KeyInterfaceImpl.notifyResult(owner, callback, code, ErrorUtil.errorMessage(code), null);
            // The exit message is logged only on this error path.
            Logger.log(KeyInterfaceImpl.TAG, "IkeyInterfaceImpl  reverseScreen exit");
        }
    }
}
