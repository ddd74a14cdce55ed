package com.draremex.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.draremex.client";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Dvelop";
  public static final int VERSION_CODE = 2163;
  public static final String VERSION_NAME = "2.23";
  public static final String APPUPDATE = "http://appupdate.example/app/";
  public static final boolean isDev = false;
}
