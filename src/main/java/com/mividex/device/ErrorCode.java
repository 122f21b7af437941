package com.mividex.device;

/**
 * Defines the type of error<br>
 */
public enum ErrorCode {
	/**
	 * No error occurs
	 */
	ES_SUCCESS(0, ""),

	/**
	 * Operation failed
	 */
	ES_OPERATION_FAILED(1, ""),

	/**
	 * No device is connected
	 */
	ES_NO_DEVICE(2, ""),

	/**
	 * Device is busy and can't execute this operation
	 */
	ES_DEVICE_BUSY(3, ""),

	/**
	 * API invoker has given the invalid parameters
	 */
	ES_INVALID_PARAMETER(4, ""),

	/**
	 * The PIN provided while trying to verify resulting from a wrong PIN.
	 */
	ES_PASSWORD_WRONG(5, ""),

	/**
	 * User cancelled this operation
	 */
	ES_USER_CANCEL(6, "用户取消操作"),

	/**
	 * The operation didn't finish within some certain time
	 */
	ES_OPERATION_TIMEOUT(7, ""),

	/**
	 * Certificate doesn't exist in the device
	 */
	ES_NO_CERT(8, "没有找到对应证书或对应秘钥对"),

	/**
	 * Certificate is invalid
	 */
	ES_CERT_INVALID(9, "证书格式不正确"),

	/**
	 * Other error occurs
	 */
	ES_OTHER_ERROR(10, ""),

	/**
	 * PIN is locked.
	 */
	ES_PIN_LOCK(11, ""),

	/**
	 * SLOT has been removed when the operation hasn't finished
	 */
	ES_OPERATION_INTERRUPT(12, ""),

	/**
	 * Communication error between mobile phone and SLOT
	 */
	ES_COMM_ERROR(13, ""),

	/**
	 * BT SLOT has poor energy, can't execute this operation
	 */
	ES_ENERGY_LOW(14, "设备电量不足"),

	/**
	 * The expected and actual type of device are not the same
	 */
	ES_INVALID_DEVICE_TYPE(15, "设备类型不匹配"),

	/**
	 * The certificate has expired
	 */
	ES_CERT_EXPIRED(16, ""),

	/**
	 * The time of certificate is after than the system time of smartphone
	 */
	ES_CERT_NOT_FROM_FUTURE(17, ""),

	/**
	 * The application doesn't have the permission to record ausio
	 */
	ES_NO_RECORD_PERMISSION(18, "没有录音权限"),

	/**
	 * Timeout while waiting response from device
	 */
	ES_COMM_TIMEOUT(19, ""),

	/**
	 * The serial number of the device is not matched
	 */
	ES_SN_NOTMATCH(20, "序列号不匹配"),

	/**
	 * New and old PIN are the same, when trying to modify PIN
	 */
	ES_SAME_PASSWORD(21, "新旧密码相同"),

	/**
	 * The length of PIN provided is invalid, when trying to modify PIN
	 */
	ES_PASSWORD_INVALID_LENGTH(22, "密码长度错误"),

	/**
	 * The PIN provided is invalid
	 */
	ES_PASSWORD_INVALID(23, ""),

	/**
	 * The PIN is too simple, when trying to modify PIN
	 */
	ES_PASSWORD_TOO_SIMPLE(24, ""),

	/**
	 * 没有发现证书
	 */
	ES_CERT_NOTMATCH(25, "没有匹配到证书"),
	/**
	 * App has no permission to open Bluetooth
	 */
	ES_BLE_APP_NOT_BLE_AUTHORIZE(26, "没有蓝牙授权"),

	/**
	 * The Blue tooth of smart phone wasn't opened
	 */
	ES_PHONE_BT_CLOSE(27, "手机蓝牙未开启"),

	/**
	 * Platform(version of Android API) doesn't support BLE
	 */
	ES_BLE_PLATFORM_NOT_SUPPORT_BLE(28, ""),

	/**
	 * Connection to BLE device is canceled
	 */
	ES_BLE_CANCEL_CONNECT_DEVICE(29, ""),

	/**
	 * The format of message to be signed is invaliad, when signing
	 */
	ES_SIGN_MESSAGE_ERROR(30, "签名报文格式不正确"),

	/**
	 * The signing algorithm doesn't match with certificates
	 */
	ES_SIGN_ALG_ERROR(31, ""),

	/**
	 * blue tooth 4.0 connect success
	 */
	ES_BT_CONNECT_SUCCESS(32, "蓝牙连接成功"),

	/**
	 * disconnect from blue tooth device
	 */
	ES_BT_DISCONNECT(33, "蓝牙连接断开"),

	/**
	 * Android location service has been switched off
	 */
	ES_LOCATION_CLOSE(34, ""),

	/**
	 * USES default PIN setting
	 */
	ES_DEFAULT_PIN(35, ""),

	/**
	 * Current PIN is not default one
	 */
	ES_NOT_DEFAULT_PIN(36, ""),

	;

	private int code = 0;
	private String message = null;

	ErrorCode(int code, String msg) {
		this.code = code;
		message = msg;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
