package com.dorvavo.magclonerbase;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorvavo.disastersurvival";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google";
  public static final int VERSION_CODE = 3550;
  public static final String VERSION_NAME = "4.13.3";
  public static final String PRODUCT_FLAVOR = "disastersurvivalmagazine";
  public static final String FLAVOR_COMBINATION = "googleDisastersurvivalmagazine";
}
