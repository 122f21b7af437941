package com.mividex.api;

import android.bluetooth.BluetoothDevice;

/**
 * Most methods report through a callback instead of a return value. getAsyncDeviceCount,
 * getAsyncStatus and isAsyncConnected still return directly.
 */
public interface AsyncKeyInterface extends KeyCommon {


    /**
     * Carries a result code together with the value. With T as Void, the value can only be null,
     * so the code is the whole outcome.
     */
    interface ValueCallback2<T> {
        void onValue(int code, T value);
    }

    /**
     * 等同于同步接口的 设置数据监听器
     * @param dataListener
     */
    void setAsyncDataListener(DataListener dataListener);
    /**
     * 等同于同步接口的 移除数据监听器
     * @param dataListener
     */
    void removeAsyncDataListener(DataListener dataListener);

    /**
     * 此函数非异步
     */
    int getAsyncDeviceCount();

    /**
     * 此函数非异步
     */
    int getAsyncStatus();

    /**
     *异步获取设备状态
     * @param handler
     */
    void getStatusAsync(ValueCallback2<DeviceStatus> handler);

    /**
     * 异步连接设备
     * @param pin
     * @param slotIndex
     * @param modeFlag
     * @param reserved
     * @param handler
     */
    void connectKeyAsync(String pin, int slotIndex, int modeFlag, byte[]reserved, TypedCallback<byte[]> handler);

    /**
     * 同步接口isConnected的异步接口
     * @return
     */
    boolean isAsyncConnected();
    /**
     * readData的异步接口
     * @param slotIndex
     */
    void readAsync(int slotIndex, int authFlag, ValueCallback2<byte[]> handler);

    /**
     * 异步写入
     */
    void writeAsync(int slotIndex, ValueCallback2<Void> handler);

    /**
     * writeData的异步接口
     */
    void writeBytesAsync(int slotIndex, byte[] data, ValueCallback2<Void> handler);

    /**
     * sendToDevice的异步接口
     */
    void sendToDeviceAsync(BluetoothDevice device, byte[] data, ValueCallback2<Void> handler);

    /**
     * 异步连接
     */
    void connectAsync(ValueCallback2<Void> handler);

    /**
     * 异步签名
     * @param pin
     * @param alg 签名算法
     * @param keyIndex
     * @param data 待签名数据
     */
    void signAsync(String pin, int alg, int keyIndex, byte[] data, ValueCallback2<Void> handler);

    /**
     * 异步解密
     * @param pin
     * @param infoId
     * @param keyIndex
     * @param data
     */
    void decryptAsync(String pin, String infoId, int keyIndex, byte[] data, TypedCallback<byte[]> handler);

    /**
     * 异步加密
     * @param keyIndex
     * @param data
     */
    void encryptAsync(String infoId, int keyIndex, byte[] data, TypedCallback<byte[]> handler);

    /**
     * changePin的异步接口
     * @param oldPin
     * @param newPin
     * @param handler
     */
    void changePinAsync(String oldPin, String newPin, TypedCallback<Void> handler);

    /**
     * login的异步接口
     * @param pin
     * @param handler
     */
    void loginAsync(String pin, TypedCallback<Void> handler);

    /**
     * exportCert的异步接口
     * @param infoId
     * @param uniqueId
     * @param enableReserved
     * @param readFlag
     * @param keyType
     * @param keyIndex
     * @param handler
     */
    void exportCertAsync(String infoId, String uniqueId, boolean enableReserved, int readFlag, int keyType, int keyIndex, TypedCallback<byte[]> handler);

    /**
     * verifySignature的异步接口
     * @param data
     */
    void verifyAsync(byte[] data, ValueCallback2<Void> handler);

    /**
     * 异步获取证书列表
     * @param handler
     */
    void getCertListAsync(ValueCallback2<CertEntry> handler);

    /**
     * One object receives both onCode(code, descriptor) and onValue(code, value), so a caller
     * implements both interfaces in one handler.
     */
    interface TypedCallback<T> extends SyncKeyInterface.CodeListener, ValueCallback2<T> {}
}
