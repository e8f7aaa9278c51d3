package com.lorvalia.business;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorvalia.business";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "companyLorvaLia";
  public static final int VERSION_CODE = 300000008;
  public static final String VERSION_NAME = "3.0.0.8";
  public static final String MY_UUID_SECURE = "900df40D-d642-4cb3-ab17-181938aed3ca";
  public static final String MY_UUID_BLE_PREFIX = "00006010";
  public static final String MY_UUID_SECURE_PREFIX = "00006006-d642-4cb3-";
  public static final Integer TIME_THRESHOLD_CONTIGUOUS_ALERT = 1000;
}
