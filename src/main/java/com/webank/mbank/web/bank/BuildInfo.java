/*
 * Build-time constants for this module: a debug switch, build type, environment label, version
 * code and name, package name, and the base web address.
 */
package com.webank.mbank.web.bank;

public final class BuildInfo {

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String ENV = "pro";

    public static final int VERSION_CODE = 261;

    public static final String VERSION_NAME = "v2.6.5";
    public static final String PACKAGE_NAME = "com.webank.mbank.web.bank";
    public static final String BASE_URL = "https://open.portal.example/s/web-wepower/index.html#!/";
}
