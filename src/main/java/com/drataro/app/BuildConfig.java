package com.drataro.app;

/** Compile-time constants for the PMS Android app. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.drataro.app";
    public static final String BUILD_TYPE = "release";

    // App version
    public static final String VERSION_NAME = "1.56.0";
    public static final int VERSION_CODE = 60;
}
