package com.bytedance.vcloud.preload;

public final class BuildConfig {
  public static final String FLAVOR = "";

  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.bytedance.vcloud.preload";
  public static final String BUILD_TYPE = "release";

  public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.vcloud.preload";

  public static final int VERSION_CODE = 10190;
  public static final String VERSION_NAME = "0.1.1";
}
