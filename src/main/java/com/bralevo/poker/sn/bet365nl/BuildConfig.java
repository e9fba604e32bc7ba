package com.bralevo.poker.sn.bet365nl;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bralevo.poker.sn.bet365nl";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2023091023;
  public static final String VERSION_NAME = "23.9.01023";
}
