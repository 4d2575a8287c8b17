package com.cyviza.firetv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyviza.firetv";
  public static final String BUILD_TYPE = "release";
  public static final boolean KIOSK_MODE = true;
  public static final String API_BASE_URL = "https://signage-api.example";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.4";
}
