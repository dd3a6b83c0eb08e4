package com.PelviRen.FormsUniversal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.PelviRen.FormsUniversal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "forTest";
  public static final int VERSION_CODE = 57;
  public static final String VERSION_NAME = "7.2";
}
