/*
 * Compile-time build constants: release build type, debugging off, package name, empty flavor, and
 * version code and name.
 */
package com.webank.mbank.web;

public final class BuildInfo {

  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "com.webank.mbank.web";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 87;
  public static final String VERSION_NAME = "v2.5.7";
}
