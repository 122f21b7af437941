/*
 * Constants fixed at build time: the application id, a release build type with debug off, the pro
 * flavor, and the version code and name.
 */
package com.webank.mbank.baselib;

/**
 * 构建配置参数
 */
public final class BuildInfo {
    public static final String APPLICATION_ID = "com.webank.mbank.baselib";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "pro";
    public static final int VERSION_CODE = 262;
    public static final String VERSION_NAME = "v2.6.6";
}
