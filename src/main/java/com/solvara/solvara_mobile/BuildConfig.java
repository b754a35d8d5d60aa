package com.solvara.solvara_mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.solvara.solvara_mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm64V8a";
  public static final int VERSION_CODE = 1500;
  public static final String VERSION_NAME = "0.15.0";
  // Fields from default config.
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
