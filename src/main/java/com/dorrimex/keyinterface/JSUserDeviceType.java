package com.dorrimex.keyinterface;

/**
 * 设备类型
 */
public enum JSUserDeviceType 
{
	/**
	 * These constants carry no explicit numeric codes, unlike JSUserErrCode.
	 */
	JS_COMMTYPE_AUDIO,// 音频通信
	JS_COMMTYPE_BT3,// 蓝牙 3.0通信
	JS_COMMTYPE_BT4,// 蓝牙 4.0通信
	JS_COMMTYPE_OTG,// OTG通信
}
