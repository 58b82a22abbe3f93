package com.brirenix.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brirenix.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "led";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "0.19.0";
  public static final String EDITION = "led";
}
