package com.velrifen.storyslabandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vemag.VelriFen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vemag";
  public static final int VERSION_CODE = 398;
  public static final String VERSION_NAME = "5.8.4";
}
