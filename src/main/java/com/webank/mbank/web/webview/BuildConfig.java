package com.webank.mbank.web.webview;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.webank.mbank.web.webview";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "x5";
  public static final int VERSION_CODE = 86;
  public static final String VERSION_NAME = "v2.5.6";
}
