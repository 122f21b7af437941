/*
 * Reports whether the device's active network is connected and, if so, whether it is Wi-Fi or
 * mobile, as an int code: 1 for Wi-Fi, 0 for mobile and -1 for anything else, after logging the
 * active network's state.
 */
package com.zalreria.ksrcb.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.xutils.common.util.LogUtil;

public class NetworkTypeUtils {

	// 手机网络
	private static final int TYPE_MOBILE = 0;

	// 无线网络
	private static final int TYPE_WIFI = 1;

	// 网络未连接
	private static final int TYPE_NONE = -1;

	/**
	 * @description: 获取网络类型，
	 *
	 * @return int(-1:无网络，0：移动网络，1：Wi-Fi网络)
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This may be null when no network is active; both the logging and the check below handle
		// that case.
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();

		if (networkInfo != null) {
			LogUtil.w("activeNetworkInfo:" + networkInfo);
			LogUtil.w("connect:" + networkInfo.isConnected());
			LogUtil.w("type:" + networkInfo.getType());
		} else {
			LogUtil.w("activeNetworkInfo is null");
		}

		if (networkInfo != null && networkInfo.isConnected()) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return TYPE_WIFI;
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				return TYPE_MOBILE;
			}
		} else {
			return TYPE_NONE;
		}
		// Reached only when a connected network is neither Wi-Fi nor mobile, such as Ethernet or
		// Bluetooth, so that network is reported as no network.
		return TYPE_NONE;
	}
}
