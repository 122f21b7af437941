package com.webank.mbank.sdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE = "com.webank.mbank.wepower";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 215;
    public static final String VERSION_NAME = "v1.7.14";
}
