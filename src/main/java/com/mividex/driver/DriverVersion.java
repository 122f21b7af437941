/*
 * Reports the driver's fixed version name and code, and formats both into one descriptive string.
 */
package com.mividex.driver;

/**
 * driver 版本控制
 */
public class DriverVersion {

	private static final String VERSION_NAME = "1.2.5";
	private static final int VERSION_CODE = 14;

	public static String getVersionName() {
		return VERSION_NAME;
	}

	public static int getVersionCode() {
		return VERSION_CODE;
	}

	/**
	 * Yields e.g. EsDriver [VersionName=1.2.5, VersionCode=14].
	 */
	public static String getVersionString() {
		return String.format("EsDriver [VersionName=%s, VersionCode=%d]", getVersionName(), getVersionCode());
	}
}
