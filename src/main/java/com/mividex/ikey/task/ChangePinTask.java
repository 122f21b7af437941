package com.mividex.ikey.task;

import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.slotapi.BluetoothException;

/**
 * Changes the PIN on slot 1 and reports the retries left as data.
 */
class ChangePinTask implements Runnable {
    final KeyInterfaceImpl owner;
    private final ResultCallback callback;
    private final String oldPin;
    private final String newPin;

    ChangePinTask(KeyInterfaceImpl owner, ResultCallback callback, String oldPin, String newPin) {
        this.owner = owner;
        this.callback = callback;
        this.oldPin = oldPin;
        this.newPin = newPin;

    }

    @Override
    public void run() {
        KeyInterfaceImpl.showUi(owner, callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "正在修改密码");
        if (owner.slotApi == null || !owner.slotApi.isConnected()) {
            KeyInterfaceImpl.showUi(owner, callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "修改密码完成");
            KeyInterfaceImpl.notifyResult(owner, callback, ErrorCode.ES_NO_DEVICE, ErrorUtil.errorMessage(ErrorCode.ES_NO_DEVICE), null);
            return;
        }

        // Runs before any device call, so a rejected new PIN never reaches changePin2; data is -1
        // because the retry count is not read yet.
        ErrorCode e = ErrorUtil.checkPasswordStrength(oldPin, newPin);
        if (e != ErrorCode.ES_SUCCESS) {
            KeyInterfaceImpl.showUi(owner, callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "修改密码错误");
            KeyInterfaceImpl.notifyResult(owner, callback, e, ErrorUtil.errorMessage(e), -1);
            return;
        }
        // slotInfos[0] holds the number of PIN retries left
        int[] slotInfos = new int[3];
        // If getSlotInfo throws, slotInfos is still the zero-filled array, so the catch reports 0
        // retries.
        try {
            slotInfos = owner.slotApi.getSlotInfo(1);

            // With no retries left, changePin2 is not attempted.
            if (slotInfos[0] == 0) {
                KeyInterfaceImpl.showUi(owner, callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "密码锁定");
                KeyInterfaceImpl.notifyResult(owner, callback, ErrorCode.ES_PIN_LOCK, ErrorUtil.errorMessage(ErrorCode.ES_PIN_LOCK), slotInfos[0]);
                return;
            }
            // When one retry is left, the verify prompt shows the count instead of the plain
            // change prompt.
            if (slotInfos[0] <= 1)
                KeyInterfaceImpl.showUi(owner, callback, ResultCallback.UiEvent.ES_USER_VERIFY_PIN, "剩余" + slotInfos[0] + "次，请确认密码");
            else
                KeyInterfaceImpl.showUi(owner, callback, ResultCallback.UiEvent.ES_USER_CHANGE_PIN, "修改密码，请确认");

            boolean rst = owner.slotApi.changePin2(1, oldPin, newPin);

            // Both the PIN window and loading are closed before either result.
            KeyInterfaceImpl.showUi(owner, callback, ResultCallback.UiEvent.ES_CLOSE_WINDOW, "校验密码完成");
            KeyInterfaceImpl.showUi(owner, callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "修改密码完成");
            if (rst)
                KeyInterfaceImpl.notifyResult(owner, callback, ErrorCode.ES_SUCCESS, ErrorUtil.errorMessage(ErrorCode.ES_SUCCESS), slotInfos[0]);
            else {
                // Computed locally from the count read before the attempt, not re-read; for
                // example 3 becomes 2.
                slotInfos[0] -= 1;
                KeyInterfaceImpl.notifyResult(owner, callback, ErrorCode.ES_PASSWORD_WRONG, ErrorUtil.errorMessage(ErrorCode.ES_PASSWORD_WRONG), slotInfos[0]);
            }

        } catch (BluetoothException e2) {
            KeyInterfaceImpl.showUi(owner, callback, ResultCallback.UiEvent.ES_CLOSE_WINDOW, "校验密码完成");
            KeyInterfaceImpl.showUi(owner, callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "修改密码结束");
            // These two device error codes map to timeout and user cancel; any other code goes
            // through the error index.
            if (e2.getErrorCode() == -530485255)
                KeyInterfaceImpl.notifyResult(owner, callback, ErrorCode.ES_OPERATION_TIMEOUT, ErrorUtil.errorMessage(ErrorCode.ES_OPERATION_TIMEOUT), slotInfos[0]);
            else if (e2.getErrorCode() == -530485256)
                KeyInterfaceImpl.notifyResult(owner, callback, ErrorCode.ES_USER_CANCEL, ErrorUtil.errorMessage(ErrorCode.ES_USER_CANCEL), slotInfos[0]);
            else
                KeyInterfaceImpl.notifyResult(owner, callback, ErrorUtil.toErrorCode(e2.getErrorIndex()), ErrorUtil.errorMessage(ErrorUtil.toErrorCode(e2.getErrorIndex())), slotInfos[0]);
        }
    }
}
