package com.lorreno.prototype;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorreno.prototype";
  public static final String BUILD_TYPE = "preview";
  public static final String VERSION_NAME = "4.10.0";
  public static final int VERSION_CODE = 25;
  public static final boolean DIRECT_APK = true;
}
