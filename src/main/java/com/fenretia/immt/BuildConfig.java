package com.fenretia.immt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenretia.immt";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10800;
  public static final String VERSION_NAME = "0.1.8.0";
}
