package com.mividex.api;

import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;

/**
 * 同步调用的密钥接口函数
 */
public interface SyncKeyInterface extends KeyCommon {
    /**
     * 同步连接设备
     *
     * @param pin 密码
     * @param slotIndex 卡槽索引序号
     * @param modeFlag 密钥使用模式
     * @param reserved 保留参数
     */
    int connectKey(String pin, int slotIndex, int modeFlag, byte[] reserved);

    /**
     * 加密数据，结果存于Output中
     *
     * @param pin 密码
     * @param alg 加密算法ID
     * @param keyIndex 密钥索引序号
     * @param Data 待加密数据
     * @param Output 存储加密后数据的ByteArrayOutputStream
     */
    int encryptData(String pin, int alg, int keyIndex, byte[] Data, ByteArrayOutputStream Output);

    /**
     * 解密数据，结果存于Output中
     *
     * @param pin 密码
     * @param infoId 认证信息域标识
     * @param keyIndex 密钥索引序号
     * @param Data 待解密数据
     * @param Output 存储解密后数据的ByteArrayOutputStream
     * @param listener 结果码监听
     */
    int decryptData(String pin, String infoId, int keyIndex, byte[] Data, ByteArrayOutputStream Output, CodeListener listener);

    /**
     * 读取密钥数据，读取到的内容存于Output中
     *
     * @param pin 密码
     * @param keyType 密钥类型
     * @param keyIndex 密钥索引序号
     * @param Input 输入数据
     * @param Output 存储读取后数据的ByteArrayOutputStream
     */
    int readKeyData(String pin, int keyType, int keyIndex, byte[] Input, ByteArrayOutputStream Output);

    /**
     * 读取数据，读取到的内容存于Output中
     */
    int readData(int slotIndex, int authFlag, ByteArrayOutputStream Output);

    /**
     * 写入数据
     */
    int writeData(int slotIndex, byte[] data);

    /**
     * 签名
     *
     * @param pin 密码
     * @param keyIndex 索引序号
     * @param Input 待签名数据
     * @param Output 签名后结果存于此ByteArrayOutputStream
     * @param listener 结果码监听
     */
    int signData(String pin, int keyIndex, byte[] Input, ByteArrayOutputStream Output, CodeListener listener);

    /**
     * 验签
     *
     * @param Data 验签数据
     */
    int verifySignature(byte[] Data);

    /**
     * 校验口令
     *
     * @param pass 口令值
     */
    int login(String pass, CodeListener listener);

    /**
     * 修改口令
     *
     * @param oldPassword 旧的口令
     * @param newPassword 新的口令
     */
    int changePin(String oldPassword, String newPassword, CodeListener listener);

    /**
     * 导出证书，结果存于Output中
     */
    int exportCert(String infoId, String uniqueId, boolean enableReserved, int readFlag, int keyType, int keyIndex, ByteArrayOutputStream Output);

    /**
     * 获取证书信息
     */
    int getCertInfo(CertEntry entry);

    /**
     * 获取版本信息
     */
    int getVersion();

    /**
     * 设置通信方式
     * @param t
     * @return
     */
    int setCommType(int t);

    /**
     * 向蓝牙设备发送数据
     * @param bluetoothDevice 接收数据的设备
     * @param data 发送的数据
     */
    int sendToDevice(BluetoothDevice bluetoothDevice, byte[]data);

    /**
     * Registers a single DeviceStatus object rather than a listener interface.
     */
    int setStatusListener(DeviceStatus listener);

    /**
     * Unlike the other methods, pin here is an int, not a PIN string.
     */
    int setPinPolicy(int pin, int alg, int onLine);

    /**
     * 设置数据监听器
     */
    void setDataListener(DataListener listener);

    /**
     * 移除数据监听器
     */
    void removeDataListener(DataListener listener);

    boolean isConnected();

    int getDeviceCount();

    int getStatus();
    /**
     * Codes come in runs starting at 0x01, 0x81, 0x100 and 0x201, and each name gives the decimal
     * value (0x81 is CODE_129). A new code should continue its run with the same naming.
     */
    interface CodeListener {
        public static final int CODE_1 = 0x00000001;
        public static final int CODE_2 = 0x00000002;
        public static final int CODE_3 = 0x00000003;

        public static final int CODE_129 = 0x00000081;
        public static final int CODE_130 = 0x00000082;
        public static final int CODE_131 = 0x00000083;

        public static final int CODE_256 = 0x00000100;
        public static final int CODE_257 = 0x00000101;
        public static final int CODE_258 = 0x00000102;
        public static final int CODE_259 = 0x00000103;
        public static final int CODE_260 = 0x00000104;
        public static final int CODE_261 = 0x00000105;
        public static final int CODE_262 = 0x00000106;

        public static final int CODE_513 = 0x00000201;
        public static final int CODE_514 = 0x00000202;
        public static final int CODE_515 = 0x00000203;
        public static final int CODE_516 = 0x00000204;
        public static final int CODE_517 = 0x00000205;
        /**
         * 处理结果码
         */
        void onCode(int code, int descriptor);

    }
}
