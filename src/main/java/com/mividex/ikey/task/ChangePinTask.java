/*
 * Changes the key's PIN over the owner's connection, showing progress through owner.showUi and
 * ending with a result through owner.postResult. It first checks that a device is connected, then
 * checks PIN strength with CodeMapper, then reads the retry count with getSlotInfo(1) before
 * calling changePin2. The retry count read from the device goes out as the result data, so the
 * caller can show how many attempts remain.
 */
package com.mividex.ikey.task;

import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.slotapi.BluetoothException;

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
        owner.showUi(callback, ResultCallback.UiEvent.ES_MODIFYING_PWD, "正在修改密码");
        // The connection check runs before any device call, so the no-device result carries null
        // data rather than a retry count.
        if (owner.keyConnection == null || !owner.keyConnection.isConnected()) {
            owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "修改密码完成");
            owner.postResult(callback, ErrorCode.ES_NO_DEVICE, CodeMapper.errorMessage(ErrorCode.ES_NO_DEVICE), null);
            return;
        }

        // The strength check runs before the device is touched, so a rejected new PIN never uses
        // up a retry; its result posts -1 because no count has been read yet.
        ErrorCode e = CodeMapper.checkPasswordStrength(oldPin, newPin);
        if (e != ErrorCode.ES_SUCCESS) {
            owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "修改密码错误");
            owner.postResult(callback, e, CodeMapper.errorMessage(e), -1);
            return;
        }
        // slotInfos[0] holds the number of PIN retries left
        int[] slotInfos = new int[3];
        // slotInfos is allocated in advance so the catch block can still read slotInfos[0] (then
        // 0) if getSlotInfo throws.
        try {
            slotInfos = owner.keyConnection.getSlotInfo(1);

            // Zero retries means the PIN is locked, so changePin2 is never called and ES_PIN_LOCK
            // is posted with the count 0.
            if (slotInfos[0] == 0) {
                owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "密码锁定");
                owner.postResult(callback, ErrorCode.ES_PIN_LOCK, CodeMapper.errorMessage(ErrorCode.ES_PIN_LOCK), slotInfos[0]);
                return;
            }
            // With one retry left the prompt shows the count (for example "1") and asks the user
            // to verify the PIN; with more retries a plain change prompt is shown.
            if (slotInfos[0] <= 1)
                owner.showUi(callback, ResultCallback.UiEvent.ES_USER_VERIFY_PIN, "剩余" + slotInfos[0] + "次，请确认密码");
            else
                owner.showUi(callback, ResultCallback.UiEvent.ES_USER_CHANGE_PIN, "修改密码，请确认");

            // A false return means the device rejected the old PIN, as opposed to the
            // communication errors that arrive as BluetoothException.
            boolean rst = owner.keyConnection.changePin2(1, oldPin, newPin);

            // Both the window and the loading UI are closed before the result is posted, whatever
            // the outcome.
            owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_WINDOW, "校验密码完成");
            owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "修改密码完成");
            if (rst)
                owner.postResult(callback, ErrorCode.ES_SUCCESS, CodeMapper.errorMessage(ErrorCode.ES_SUCCESS), slotInfos[0]);
            else {
                // The failed attempt is subtracted locally instead of being read back from the
                // device, for example 3 retries before the call are reported as 2.
                slotInfos[0] -= 1;
                owner.postResult(callback, ErrorCode.ES_PASSWORD_WRONG, CodeMapper.errorMessage(ErrorCode.ES_PASSWORD_WRONG), slotInfos[0]);
            }

        } catch (BluetoothException e2) {
            owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_WINDOW, "校验密码完成");
            owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "修改密码结束");
            // These two device error codes map to timeout and user cancel; every other code goes
            // through CodeMapper.toErrorCode on the error index.
            if (e2.getErrorCode() == -530485255)
                owner.postResult(callback, ErrorCode.ES_OPERATION_TIMEOUT, CodeMapper.errorMessage(ErrorCode.ES_OPERATION_TIMEOUT), slotInfos[0]);
            else if (e2.getErrorCode() == -530485256)
                owner.postResult(callback, ErrorCode.ES_USER_CANCEL, CodeMapper.errorMessage(ErrorCode.ES_USER_CANCEL), slotInfos[0]);
            else
                owner.postResult(callback, CodeMapper.toErrorCode(e2.getErrorIndex()), CodeMapper.errorMessage(CodeMapper.toErrorCode(e2.getErrorIndex())), slotInfos[0]);
        }
    }
}
