package com.belrivia.atom;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String LIBRARY_PACKAGE_NAME = "com.belrivia.atom";

    public static final String BUILD_TYPE = "release";

    public static final String ANALYTICS_BASE_URL = "https://analytics.service.example/";

    public static final String CONFIGURATION_BASE_URL = "https://configuration.service.example/";

}
