/*
 * Returns the device model name and the Android release string, read directly from
 * android.os.Build.
 */
package com.zalreria.venus.utils;

import android.os.Build;

/**
 * 设备信息工具类
 */
public class DeviceUtils {

	/** 设备型号 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/** 系统版本号 */
	public static String getDeviceVersionName() {
		return Build.VERSION.RELEASE;
	}
}
