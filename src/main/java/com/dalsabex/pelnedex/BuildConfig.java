package com.dalsabex.pelnedex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dalsabex.pelnedex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidFree";
  public static final int VERSION_CODE = 162;
  public static final String VERSION_NAME = "6.4.3";
}
