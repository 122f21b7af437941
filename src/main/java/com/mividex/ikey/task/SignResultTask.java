/*
 * Signs once the certificate and key index are known. It rejects a failed read or a mismatched
 * cert type and algorithm pair, refuses a default PIN for non-raw requests, reads slot 1's PIN
 * state and checks the key's usage bits. Then it verifies the PIN and either signs raw bytes with
 * encryptData or passes the text to exportCertificate. It can wrap the signature with the
 * certificate in P7 form, and the result is Base64-encoded. Every outcome goes through the owner's
 * showUi then postResult; outcomes after the slot read pass state[0] as the extra value.
 */
package com.mividex.ikey.task;

import com.mividex.device.CertInfo;
import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.device.SignAlgorithm;
import com.mividex.security.EsUtils;
import com.mividex.slotapi.BluetoothException;
import com.mividex.slotapi.ext.Base64Codec;
import com.mividex.support.Logger;

import java.io.UnsupportedEncodingException;

/**
 * 取得证书与密钥索引后执行签名的异步任务
 */
class SignResultTask implements Runnable {
  private final ErrorCode state;
  private final ResultCallback callback;
  private final CertInfo keyHandle;
  private final SignAlgorithm algorithm;
  private final String data;
  private final Integer keyIndex;
  private final String pin;
  private final boolean includeCert;
  private final String certificate;
  final SignCallback parent;

  SignResultTask(SignCallback parent, ErrorCode state, ResultCallback callback, CertInfo keyHandle,
      SignAlgorithm algorithm, String data, Integer keyIndex, String pin, boolean includeCert,
      String certificate) {
    this.parent = parent;
    this.state = state;
    this.callback = callback;
    this.keyHandle = keyHandle;
    this.algorithm = algorithm;
    this.data = data;
    this.keyIndex = keyIndex;
    this.pin = pin;
    this.includeCert = includeCert;
    this.certificate = certificate;
  }

  @Override
  public void run() {
    // A failed certificate read is forwarded with its own code; the extra is -1 because no PIN
    // state has been read yet.
    if (state != ErrorCode.ES_SUCCESS) {
      parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
      parent.signTask.owner.postResult(callback, state, CodeMapper.errorMessage(state), -1);
      return;
    }
    //get certType parameter from keyhandle and algorithm parameter
    int certType = CodeMapper.toCertTypeCode(keyHandle.certType);
    // Both the cert type and the algorithm become numeric codes, used for the pairing check below
    // and for the later key calls.
    int algorithmIdentifier = CodeMapper.toAlgorithmCode(algorithm);

    //do not match
    if ((certType == 3 && algorithmIdentifier != -2147483642) || (certType != 3
        && algorithmIdentifier == -2147483642)) {
      // Reached when only one side of the pair is present: cert type 3 requires algorithm
      // -2147483642, and that algorithm requires cert type 3.
      parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
      parent.signTask.owner.postResult(callback, ErrorCode.ES_SIGN_ALG_ERROR,
          CodeMapper.errorMessage(ErrorCode.ES_SIGN_ALG_ERROR), -1);
      return;
    }

    // isRawData is false when the algorithm code is -2147483646 or the data starts with "<?xml".
    // E.g. that algorithm with any data gives false, another algorithm with "<?xml ..." gives
    // false, and another algorithm with "abc" gives true.
    boolean isRawData =
        (algorithmIdentifier != -2147483646) && !data.startsWith(
            "<?xml");

    try {
      //is not raw_data_sign
      if (!isRawData) {
        // A non-raw request on a key whose third slot-info element is 1 is refused with
        // ES_DEFAULT_PIN before any PIN is verified.
        if (parent.signTask.owner.keyConnection.getSlotInfo(1)[2] == 1) {
          parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
          parent.signTask.owner.postResult(callback, ErrorCode.ES_DEFAULT_PIN,
              CodeMapper.errorMessage(ErrorCode.ES_DEFAULT_PIN), -1);
          return;
        }
      }
    } catch (BluetoothException e) {
      parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
      // Bluetooth errors from this slot query are turned into a public error code by their error
      // index.
      ErrorCode esState = CodeMapper.toErrorCode(e.getErrorIndex());
      parent.signTask.owner.postResult(callback, esState, CodeMapper.errorMessage(esState), -1);
      return;
    }
    //gbk_xml_encoding
    String encoding = "utf-8";
    // Only the exact text encoding="gbk"?> switches to GBK; uppercase GBK or single quotes keep
    // UTF-8.
    if (data.contains("encoding=\"gbk\"?>")) {
      encoding = "gbk";
    }

    byte[] dataBuffer;
    try {
      // Raw data is encoded with the detected charset, while non-raw data always becomes UTF-8
      // bytes; the encoding name is still passed to exportCertificate later.
      if (isRawData) {
        dataBuffer = data.getBytes(encoding);
      } else {
        dataBuffer = data.getBytes("utf-8");
      }
    } catch (UnsupportedEncodingException e) {
      // If the named charset is unsupported, the platform default charset is used instead.
      dataBuffer = data.getBytes();
    }

    // Starts as {-1} so the outer catch can still report state[0] when getSlotInfo itself throws.
    int[] state = new int[] {-1};
    try {
      state = parent.signTask.owner.keyConnection.getSlotInfo(1);
      // state[0] serves as the remaining PIN tries: 0 means locked and ends here with ES_PIN_LOCK.
      if (state[0] == 0) {
        //Pin has been locked
        parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
        parent.signTask.owner.postResult(callback, ErrorCode.ES_PIN_LOCK,
            CodeMapper.errorMessage(ErrorCode.ES_PIN_LOCK), state[0]);
        return;
      }

      //check key usable
      if (isRawData) {
        //check key type
        int type = parent.signTask.owner.keyConnection.getPublicKeyBits(keyIndex);
        // Raw signing needs usage bit value 1, and a type of 0 passes. E.g. type 2 is refused
        // here, while type 1 or 3 passes.
        if (!((type & 1) == 1) && type != 0) {
          parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
          parent.signTask.owner.postResult(callback, ErrorCode.ES_CERT_NOTMATCH,
              CodeMapper.errorMessage(ErrorCode.ES_CERT_NOTMATCH), state[0]);
          return;
        }
      } else {
        int type = parent.signTask.owner.keyConnection.getPublicKeyBits(keyIndex);
        // Non-raw signing needs usage bit value 2, and a type of 0 passes. E.g. type 1 is refused,
        // while type 2 or 3 passes.
        if (!((type & 2) == 2) && type != 0) {
          parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
          parent.signTask.owner.postResult(callback, ErrorCode.ES_CERT_NOTMATCH,
              CodeMapper.errorMessage(ErrorCode.ES_CERT_NOTMATCH), state[0]);
          return;
        }
      }

      // When at most one try remains, the count is shown and the user is asked to confirm; e.g.
      // state[0] 1 shows "剩余1次，请确认密码".
      if (state[0] <= 1) {
        parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_USER_VERIFY_PIN,
            "剩余" + state[0] + "次，请确认密码");
      }

      //verify pin
      boolean verifyResult = false;
      try {
        verifyResult = parent.signTask.owner.keyConnection.verifyPin2(1, pin);
      } catch (BluetoothException e) {
        // Both the PIN window and the loading state are closed before any verify error is posted.
        parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_WINDOW, "校验密码完成");
        parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
        // Error code -530485256 is reported as ES_USER_CANCEL; any other error is mapped by its
        // error index.
        if (e.getErrorCode() == -530485256) {
          //usercancel
          parent.signTask.owner
              .postResult(callback, ErrorCode.ES_USER_CANCEL,
                  CodeMapper.errorMessage(ErrorCode.ES_USER_CANCEL), state[0]);
        } else {
          ErrorCode esState = CodeMapper.toErrorCode(e.getErrorIndex());
          parent.signTask.owner.postResult(callback, esState, CodeMapper.errorMessage(esState),
              state[0]);
        }
        return;
      }

      // Closes the confirmation window under the same condition that opened it above.
      if (state[0] <= 1) {
        parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_WINDOW, "校验密码完成");
      }

      //check whether verify result is valid
      if (!verifyResult) {
        parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
        // A wrong PIN reports state[0] - 1 as the extra, the tries left after this attempt; e.g. 3
        // becomes 2.
        parent.signTask.owner.postResult(callback, ErrorCode.ES_PASSWORD_WRONG,
            CodeMapper.errorMessage(ErrorCode.ES_PASSWORD_WRONG), state[0] - 1);
        return;
      }

      byte[] signData;
      // Raw requests sign the encoded bytes directly under the key index and algorithm code.
      if (isRawData) {
        //raw_data_signature
        if (algorithmIdentifier == -2147483642) {
          signData = parent.signTask.owner.keyConnection
              .encryptData(keyIndex, algorithmIdentifier, dataBuffer);
        } else {
          signData = parent.signTask.owner.keyConnection
              .encryptData(keyIndex, algorithmIdentifier, dataBuffer);
        }
      } else {
        //normal signature
        parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CHECK_SIGN, "确认签名");
        String strData;
        try {
          // Non-raw bytes were built as UTF-8, so decoding them as UTF-8 gives back the original
          // text.
          strData = new String(dataBuffer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          Logger.info(KeyInterfaceImpl.TAG, e.getLocalizedMessage());
          strData = new String(dataBuffer);
        }

        // The returned bytes serve as the signature; the ES_CHECK_SIGN window opened just before
        // is closed right after.
        signData = parent.signTask.owner.keyConnection
            .exportCertificate(keyIndex, algorithmIdentifier, strData, encoding);

        parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_WINDOW, "确认签名完成");
      }

      //prepare the final return signature;
      if (includeCert) {
        //build p7 data
        byte[] p7data = EsUtils.constructP7Data(dataBuffer,
            Base64Codec.decode(certificate), algorithmIdentifier,
            certType == 3 ? 2 : 1, signData);

        // With includeCert, the original bytes, the Base64-decoded certificate, the algorithm code
        // and the signature go into EsUtils.constructP7Data, with 2 passed for cert type 3 and 1
        // otherwise; the P7 bytes are returned Base64-encoded.
        parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
        parent.signTask.owner
            .postResult(callback, ErrorCode.ES_SUCCESS, Base64Codec.encode(p7data), state[0]);
      } else {
        //do not build p7 data
        parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
        // Without includeCert, only the bare signature is Base64-encoded and returned.
        parent.signTask.owner.postResult(callback, ErrorCode.ES_SUCCESS, Base64Codec.encode(signData),
            state[0]);
      }
    } catch (BluetoothException e1) {
      // Any Bluetooth failure after the start of the slot read lands here; the sign window close
      // is sent whether or not that window was opened.
      parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_WINDOW, "确认签名完成");

      // Two error codes are singled out: -530485255 becomes ES_OPERATION_TIMEOUT and -530485256
      // becomes ES_USER_CANCEL. All others are mapped by error index, and state[0] is still -1 if
      // the slot read itself failed.
      if (e1.getErrorCode() == -530485255) {
        parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
        parent.signTask.owner.postResult(callback, ErrorCode.ES_OPERATION_TIMEOUT,
            CodeMapper.errorMessage(ErrorCode.ES_OPERATION_TIMEOUT), state[0]);
      } else if (e1.getErrorCode() == -530485256) {
        parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
        parent.signTask.owner.postResult(callback, ErrorCode.ES_USER_CANCEL,
            CodeMapper.errorMessage(ErrorCode.ES_USER_CANCEL), state[0]);
      } else {
        parent.signTask.owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
        ErrorCode esState = CodeMapper.toErrorCode(e1.getErrorIndex());
        parent.signTask.owner
            .postResult(callback, esState, CodeMapper.errorMessage(esState), state[0]);
      }
    }
  }
}
