package com.talrelio.mfasdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talrelio.mfasdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  /**
   * 10117 matches 1.1.17 read as 1*10000 + 1*100 + 17.
   */
  public static final int VERSION_CODE = 10117;
  public static final String VERSION_NAME = "1.1.17";
}
