package com.seldenix.geekbench;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.seldenix.parkdale";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appstore";
  public static final int VERSION_CODE = 703456;
  public static final String VERSION_NAME = "7.1.0";
  public static final boolean CORPORATE = false;
  public static final boolean STANDARD = true;
  public static final boolean PRO = false;
  public static final boolean FEATURE_CPU = true;
  public static final boolean FEATURE_GPU = true;
  public static final boolean FEATURE_AI = false;
  public static final boolean FEATURE_ENDURANCE = false;
  public static final boolean FEATURE_GENAI = false;
  public static final boolean FEATURE_HISTORY = true;
  public static final String GB_MODULE = "geekbench";
  public static final boolean USE_FILEPROVIDER = true;
  public static final boolean BROWSER_ACCOUNT = false;
}
