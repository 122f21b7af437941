/*
 * Lists the certificates on the connected key. It takes the slot list from getSlotStatus(7), reads
 * each slot's certificate bytes and parses them with owner.parseCertificate, then posts the
 * collected CertInfo list as the result data. A failure on one slot is printed and skipped, so the
 * other slots are still read. A failure while fetching the slot list ends the task with a mapped
 * error code and null data.
 */
package com.mividex.ikey.task;

import com.mividex.device.CertInfo;
import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.slotapi.BluetoothException;
import com.mividex.support.Logger;

import java.util.ArrayList;
import java.util.List;

class EnumCertTask implements Runnable {
    final KeyInterfaceImpl owner;
    private final ResultCallback callback;

    EnumCertTask(KeyInterfaceImpl owner, ResultCallback callback) {
        this.owner = owner;
        this.callback = callback;

    }

    @Override
    public void run() {
        Logger.info("IkeyInterfaceImpl  enumCert enter excutor");

        // The list is created before any checks so that the ES_NO_CERT results carry an empty list
        // rather than null.
        List<CertInfo> certList = new ArrayList<>();
        owner.showUi(callback, ResultCallback.UiEvent.ES_ENUM_CERT, "正在枚举证书");
        if (owner.keyConnection == null || !owner.keyConnection.isConnected()) {
            owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "枚举证书完成");
            owner.postResult(callback, ErrorCode.ES_NO_DEVICE, CodeMapper.errorMessage(ErrorCode.ES_NO_DEVICE), null);
            return;
        }

        try {
            int[] allEffectSlots = owner.keyConnection.getSlotStatus(7);

            if (allEffectSlots.length == 0) {
                owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "枚举证书完成");
                owner.postResult(callback, ErrorCode.ES_NO_CERT, CodeMapper.errorMessage(ErrorCode.ES_NO_CERT), certList);
                return;
            }

            byte[] b;
            for (int slot : allEffectSlots) {
                try {
                    b = owner.keyConnection.readCertificate(slot);
                    // Cert type 3 selects parse mode 2 and any other type selects mode 1, the same
                    // rule ReadCertTask uses.
                    if (owner.keyConnection.getCertType(slot) == 3)
                        certList.add(owner.parseCertificate(2, b));
                    else
                        certList.add(owner.parseCertificate(1, b));
                } catch (BluetoothException e) {
                    // The exception is swallowed so that one unreadable slot does not stop the
                    // other slots from being enumerated.
                    e.printStackTrace();
                }
            }

            owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "枚举证书完成");
            // An empty list at this point means every slot failed to read or parse, so the result
            // is ES_NO_CERT rather than success.
            if (certList.size() == 0) {
                owner.postResult(callback, ErrorCode.ES_NO_CERT, CodeMapper.errorMessage(ErrorCode.ES_NO_CERT), certList);
                return;
            }
            owner.postResult(callback, ErrorCode.ES_SUCCESS, CodeMapper.errorMessage(ErrorCode.ES_SUCCESS), certList);
        } catch (BluetoothException e) {
            owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "枚举证书完成");
            // Unlike the no-cert paths, an error here posts null data.
            owner.postResult(callback, CodeMapper.toErrorCode(e.getErrorIndex()), CodeMapper.errorMessage(CodeMapper.toErrorCode(e.getErrorIndex())), null);
        }
        Logger.info("IkeyInterfaceImpl  enumCert exit excutor");
    }
}
