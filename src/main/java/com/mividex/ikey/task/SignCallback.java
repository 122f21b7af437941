/*
 * Links the certificate read started by SignTask to the actual signing. It receives the read
 * result (status, certificate string, key index) and queues a SignResultTask on the owner's
 * executor together with the original request fields. UI events from the read are ignored.
 */
package com.mividex.ikey.task;

import com.mividex.device.CertInfo;
import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.device.SignAlgorithm;

/**
 * 收到证书与密钥索引后继续签名的回调
 */
class SignCallback implements ResultCallback {

  private final ResultCallback callback;
  private final CertInfo keyHandle;
  private final SignAlgorithm algorithm;
  private final String data;
  private final String pin;
  private final boolean includeCert;
  final SignTask signTask;

  SignCallback(SignTask signTask, ResultCallback callback, CertInfo keyHandle,
      SignAlgorithm algorithm, String data, String pin, boolean includeCert) {
    this.signTask = signTask;
    this.callback = callback;
    this.keyHandle = keyHandle;
    this.algorithm = algorithm;
    this.data = data;
    this.pin = pin;
    this.includeCert = includeCert;
  }

  @Override
  public void onResult(ErrorCode state, Object o, Object o1) {
    // The casts expect a String certificate and an Integer key index; any other types throw
    // ClassCastException here.
    postResult(state, (String) o, (Integer) o1);
  }

  /**
   * 这里使用异步任务
   */
  public void postResult(ErrorCode state, String certificate, Integer keyIndex) {
    // Signing is handed to the owner's executor instead of running inside this callback.
    signTask.owner.executor.execute(
        new SignResultTask(this, state, callback, keyHandle, algorithm, this.data, keyIndex, pin,
            includeCert, certificate));
  }

  /**
   * The read step's UI events are not forwarded, so the caller sees only the events SignResultTask
   * sends.
   */
  @Override
  public void onShowUI(UiEvent state, String message) {
    //donothing
  }
}
