/*
 * Looks up a Bluetooth key by the given address and connects to it, posting one result per run
 * through the owner's showUi and postResult. The checks run in order: Bluetooth off, already
 * connected, empty address. Only then does it scan with a timeout, build a new connection from the
 * owner's slot API, attach the owner's connect listener and connect. It reads
 * owner.bluetoothAdapter, so that field must be set first, as BluetoothInitTask does.
 */
package com.mividex.ikey.task;

import android.content.Context;
import android.text.TextUtils;

import com.mividex.device.ErrorCode;
import com.mividex.device.ResultCallback;
import com.mividex.slotapi.BluetoothDeviceInfo;
import com.mividex.slotapi.BluetoothScanner;
import com.mividex.slotapi.DeviceRequest;
import com.mividex.support.Logger;

/**
 * 查找并连接蓝牙key
 */
class FindAndConnectTask implements Runnable {
  final KeyInterfaceImpl owner;
  private final ResultCallback callback;
  private final String address;
  private final int timeoutSeconds;
  private final Context context;

  FindAndConnectTask(KeyInterfaceImpl owner, ResultCallback callback, String address,
      int timeoutSeconds, Context context) {
    this.owner = owner;
    this.callback = callback;
    this.address = address;
    this.timeoutSeconds = timeoutSeconds;
    this.context = context;
  }

  @Override
  public void run() {
    Logger.info("IkeyInterfaceImpl  connectKey start a sub-thread ");

    // This event opens the connecting UI state; every return path below closes it with
    // ES_CLOSE_LOADING before posting its result.
    owner.showUi(callback, ResultCallback.UiEvent.ES_CONNECTING_BTKEY, "正在连接蓝牙key");
    //如果没有打开蓝牙，直接返回结果
    if(!owner.bluetoothAdapter.isEnabled()){
      owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "连接结束");
      owner.postResult(callback,ErrorCode.ES_PHONE_BT_CLOSE,
          CodeMapper.errorMessage(ErrorCode.ES_PHONE_BT_CLOSE), null);
      return;
    }
    //已经连接成功,直接返回
    if(owner.keyConnection != null && owner.keyConnection.isConnected()){
      // A live connection is reused as is, so no scan happens and the address argument is never
      // checked.
      owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "连接结束");
      owner.postResult(callback,ErrorCode.ES_SUCCESS,
          CodeMapper.errorMessage(ErrorCode.ES_SUCCESS), null);
      return;
    }
    // TextUtils.isEmpty treats both null and an empty string as missing, giving
    // ES_INVALID_PARAMETER.
    if (TextUtils.isEmpty(address)) {
      //没有指定id
      owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "连接结束");
      owner.postResult(callback,ErrorCode.ES_INVALID_PARAMETER,
          CodeMapper.errorMessage(ErrorCode.ES_INVALID_PARAMETER), null);
      return;
    }

    //默认超时时间设置为10s
    int timeoutmillis = 10 * 1000;

    // Non-positive timeouts keep the 10 s default; e.g. timeoutSeconds 30 gives 30000 ms, while 0
    // or -5 leave 10000 ms.
    if (timeoutSeconds > 0) {
      timeoutmillis = timeoutSeconds * 1000;
    }

    Logger.info(KeyInterfaceImpl.TAG, "start find device");
    // A fresh default scanner is built on each run; the code treats a null return as no matching
    // device found in time, which leads to ES_NO_DEVICE.
    BluetoothDeviceInfo bluetoothDevice = BluetoothScanner.createDefault(context).findDeviceByMediaId(address, timeoutmillis);
    Logger.info(KeyInterfaceImpl.TAG, "stop find device");

    if(bluetoothDevice != null){
      // Replaces the owner's connection object with one built for the found device, so later tasks
      // on the owner use this connection.
      owner.keyConnection = owner.slotApi.createDevice(new DeviceRequest(2, bluetoothDevice));
      owner.keyConnection.addListener(owner.connectListener);

      Logger.info(KeyInterfaceImpl.TAG, "start connect device");
      // true from connect() posts ES_SUCCESS and false posts ES_COMM_ERROR, each after closing the
      // loading UI.
      boolean result = owner.keyConnection.connect();
      Logger.info(KeyInterfaceImpl.TAG, "stop connect device");

      if(result){
        owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "连接结束");
        owner.postResult(callback,ErrorCode.ES_SUCCESS,
            CodeMapper.errorMessage(ErrorCode.ES_SUCCESS), null);
      }else{
        owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "连接结束");
        owner.postResult(callback,ErrorCode.ES_COMM_ERROR,
            CodeMapper.errorMessage(ErrorCode.ES_COMM_ERROR), null);
      }
    }else{
      owner.showUi(callback, ResultCallback.UiEvent.ES_CLOSE_LOADING, "连接结束");
      owner.postResult(callback,ErrorCode.ES_NO_DEVICE,
          CodeMapper.errorMessage(ErrorCode.ES_NO_DEVICE), null);
    }
  }
}
