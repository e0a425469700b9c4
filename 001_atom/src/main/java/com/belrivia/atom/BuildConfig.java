package com.belrivia.atom;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.belrivia.atom";
  public static final String BUILD_TYPE = "release";
  public static final String ANALYTICS_BASE_URL = "https://metrics.sdkhost.example/";
  public static final String ATOM_BUILD_VERSION = "3.8.0";
  public static final String CONFIGURATION_BASE_URL = "https://setup.sdkhost.example/api/v3.8.0/atom/config/";
  public static final String UPLOAD_ZIP_BASE_URL = "https://setup.sdkhost.example/api/v1/atom/data/localdb/upload";
}
