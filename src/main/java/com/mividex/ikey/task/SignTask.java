/*
 * Starts a signing request: after the signing UI event it requires a live key connection and a PIN
 * of 6 to 20 characters. It then picks a certificate read type from the algorithm and asks the
 * owner to read the certificate. Once readCert is called, run() posts nothing itself; the outcome
 * arrives through SignCallback, which queues SignResultTask.
 */
package com.mividex.ikey.task;

import com.mividex.device.CertInfo;
import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.device.SignAlgorithm;
import com.mividex.support.Logger;

/**
 * 处理签名请求
 */
class SignTask implements Runnable {
  private final ResultCallback callback;
  private final String pin;
  private final SignAlgorithm algorithm;
  private final CertInfo keyHandle;
  private final String data;
  private final boolean includeCert;
  final KeyInterfaceImpl owner;

  SignTask(KeyInterfaceImpl owner, ResultCallback callback, String pin, SignAlgorithm algorithm,
      CertInfo keyHandle, String data, boolean includeCert) {
    this.owner = owner;
    this.callback = callback;
    this.pin = pin;
    this.algorithm = algorithm;
    this.keyHandle = keyHandle;
    this.data = data;
    this.includeCert = includeCert;
  }

  @Override
  public void run() {
    Logger.info("IkeyInterfaceImpl  sign enter");
    owner.showUi(callback, ResultCallback.UiEvent.ES_SIGNNING, "正在签名");
    // A missing or disconnected key is reported as ES_NO_DEVICE with a null extra, before the PIN
    // is looked at.
    if (owner.keyConnection == null || !owner.keyConnection.isConnected()) {
      //SDK 与 Key未连接
      owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
      owner.postResult(callback, ErrorCode.ES_NO_DEVICE,
          CodeMapper.errorMessage(ErrorCode.ES_NO_DEVICE), null);
      return;
    }

    //判断密码长度是否有效
    if (pin.length() < 6 || pin.length() > 20) {
      // Length bounds are inclusive: 6 and 20 pass, while 5 or 21 get ES_PASSWORD_INVALID_LENGTH
      // with extra -1.
      owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "签名结束");
      owner.postResult(callback, ErrorCode.ES_PASSWORD_INVALID_LENGTH,
          CodeMapper.errorMessage(ErrorCode.ES_PASSWORD_INVALID_LENGTH), -1);
      return;
    }

    // ES_SM2 requests type 7 and every other algorithm requests 3; the value goes to readCert
    // unchanged.
    int algoType = 3;
    if (algorithm == SignAlgorithm.ES_SM2) {
      algoType = 7;
    }

    // SignCallback carries every request field forward, so signing can resume once the certificate
    // and key index arrive.
    owner.readCert(keyHandle, algoType,
        new SignCallback(this, callback, keyHandle, algorithm, data, pin, includeCert));
    Logger.info("IkeyInterfaceImpl  sign exit");
  }
}
