package com.lorvalia.uafv1.client;

/**
 * Compile-time constants for a release build. Code guarded by DEBUG never runs with these values.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorvalia.uafv1.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 30705;
  public static final String VERSION_NAME = "3.7.05c";
  public static final boolean ENABLE_FLAG_ONE = true;
  public static final boolean ENABLE_FLAG_TWO = true;
  public static final boolean ENABLE_FLAG_THREE = true;
  @Deprecated
  public static final String LIBRARY_PACKAGE_NAME = "com.lorvalia.uafv1.client";
}
