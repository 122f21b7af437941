/*
 * Static switches shared by the whole process; setEnabled changes both at once. fromAdvertisement
 * reads flag B: when it is off, every connectable vendor device uses Classic; when it is on, only
 * one advertising Classic transport does.
 */
package com.mividex.slotapi;

public class FeatureFlags {
	private static boolean enabledA = true;
	/**
	 * 是否开启蓝牙库根据双模状态rssi自动选择ble还是classic模式使用的功能
	 */
	private static boolean enabledB = true;

	public static void setEnabledA(boolean enabledA) {
		FeatureFlags.enabledA = enabledA;
	}

	public static void setEnabled(boolean enabledA, boolean enabledB) {
		FeatureFlags.enabledB = enabledB;
		FeatureFlags.enabledA = enabledA;

	}

	public static boolean isEnabledA() {
		return enabledA;
	}

	public static void setEnabledB(boolean enabledB) {
		FeatureFlags.enabledB = enabledB;
	}

	public static boolean isEnabledB() {
		return enabledB;
	}

}
