/*
 * Declares the operations a slot device offers: slot selection and status, options, serial and
 * reset, PIN checks and changes, key and certificate transfer, encryption, signing, and an
 * asynchronous call. Every method except isConnected and executeAsync can throw
 * BluetoothException.
 */
package com.mividex.slotapi;

interface DeviceApi {

    void selectSlot(int slot) throws BluetoothException;

    int[] getSlotInfo(int index) throws BluetoothException;

    int[] getSlotStatus(int sid) throws BluetoothException;

    boolean isConnected();

    void setOptionValue(int index, int slot, int paramType) throws BluetoothException;

    void setOption(int command, int parameter) throws BluetoothException;

    String getDeviceSerial() throws BluetoothException;

    void resetDevice() throws BluetoothException;

    void powerOff() throws BluetoothException;

    boolean verifyPin2(int account, String keyString) throws BluetoothException;

    boolean changePin2(int flag, String keyString1, String keyString2) throws BluetoothException;

    byte[] exportCertificate(int flag, int keyIndex, String keyString1, String keyString2) throws BluetoothException;

    byte[] importKey(String keyString1, int keyIndex, int flag, byte[] data) throws BluetoothException;

    byte[] encryptData(int flag, int flag1, byte[] data) throws BluetoothException;

    byte[] decryptData(int flag, int flag1, byte[] data) throws BluetoothException;

    byte[] signData(int flag, byte[] data) throws BluetoothException;

    byte[] verifySignature(int flag, byte[] data) throws BluetoothException;

    byte[] exportKey(String keyString1, int flag, int keyIndex, byte[] data) throws BluetoothException;

    byte[] readCertificate(int keyIndex) throws BluetoothException;

    int getStatusCode() throws BluetoothException;

    /**
     * Has no return value and no checked exception, so its outcome can reach the caller only
     * through resultCallback.
     */
    void executeAsync(int flag, int flag1, String keyString1, String keyString2, ResultCallback resultCallback);
}
