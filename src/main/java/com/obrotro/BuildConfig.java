package com.obrotro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obrotro";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.30";
  public static final int VERSION_CODE = 92;
  public static final boolean IS_DEBUG = BuildConfig.DEBUG;
}
