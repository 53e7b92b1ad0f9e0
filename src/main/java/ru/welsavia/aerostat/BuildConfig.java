package ru.welsavia.aerostat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.welsavia.aerostat";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1602;
  public static final String VERSION_NAME = "2.12.6";
}
