package com.mibevan.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mibevan.app.bootstrap";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3.9";
  public static final int VERSION_CODE = 12;

  public static final boolean GR_BOOTSTRAP = true;
}
