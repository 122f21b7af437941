/*
 * Looks for one particular certificate among the slots that getSlotStatus returns for slotType.
 * Each slot is read and parsed, and the result is compared with the caller's certInfo through
 * owner.isSameCert. At the first match it posts the Base64 of the raw certificate bytes as the
 * value and the slot number as the data. Slots are checked in the order the device returns them,
 * so later duplicates are never reached.
 */
package com.mividex.ikey.task;

import com.mividex.device.CertInfo;
import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.slotapi.BluetoothException;
import com.mividex.slotapi.ext.Base64Codec;

class ReadCertTask implements Runnable {
    final KeyInterfaceImpl owner;
    private final ResultCallback callback;
    private final int slotType;
    private final CertInfo certInfo;

    ReadCertTask(KeyInterfaceImpl owner, ResultCallback callback, int slotType, CertInfo certInfo) {
        this.owner = owner;
        this.callback = callback;
        this.slotType = slotType;
        this.certInfo = certInfo;

    }

    @Override
    public void run() {
        owner.showUi(callback, ResultCallback.UiEvent.ES_READ_CERT, "正在读取证书");
        if (owner.keyConnection == null || !owner.keyConnection.isConnected()) {
            owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "读取证书完成");
            owner.postResult(callback, ErrorCode.ES_NO_DEVICE, CodeMapper.errorMessage(ErrorCode.ES_NO_DEVICE), null);
            return;
        }
        byte[] certData;
        try {
            // Try read all slots, till we meet target certificate.
            int[] allEffectSlots = owner.keyConnection.getSlotStatus(slotType);

            if (allEffectSlots.length == 0) {
                owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "读取证书完成");
                owner.postResult(callback, ErrorCode.ES_NO_CERT, CodeMapper.errorMessage(ErrorCode.ES_NO_CERT), null);
                return;
            }

            // These three variables carry the match out of the loop; the defaults 0 and null are
            // never posted, because a missing match leads to ES_CERT_NOTMATCH.
            boolean readOK = false;
            int certID = 0;
            String b64 = null;
            for (int status : allEffectSlots) {
                try {
                    certData = owner.keyConnection.readCertificate(status);
                    CertInfo ci;
                    // Cert type 3 selects parse mode 2 and any other type selects mode 1.
                    if (owner.keyConnection.getCertType(status) == 3) {
                        ci = owner.parseCertificate(2, certData);
                    } else {
                        ci = owner.parseCertificate(1, certData);
                    }

                    // The match is decided on the parsed fields, but the Base64 below encodes the
                    // raw slot bytes, not the CertInfo.
                    if (owner.isSameCert(certInfo, ci)) {
                        readOK = true;

                        b64 = Base64Codec.encode(certData);
                        certID = status;
                        break;
                    }
                } catch (BluetoothException e) {
                    // A slot that fails to read is skipped; if every slot fails, the caller gets
                    // ES_CERT_NOTMATCH, not ES_NO_CERT.
                    e.printStackTrace();
                    continue;
                }
            }

            owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "读取证书完成");
            if (!readOK) {
                owner.postResult(callback, ErrorCode.ES_CERT_NOTMATCH, CodeMapper.errorMessage(ErrorCode.ES_CERT_NOTMATCH), null);
                return;
            }

            // On success the value slot holds the Base64 certificate instead of a message text,
            // and the data holds the slot number it was found in.
            owner.postResult(callback, ErrorCode.ES_SUCCESS, b64, certID);
        } catch (BluetoothException e) {
            owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "读取证书完成");
            owner.postResult(callback, CodeMapper.toErrorCode(e.getErrorIndex()), CodeMapper.errorMessage(CodeMapper.toErrorCode(e.getErrorIndex())), null);
            return;
        }
    }
}
