package com.obletec.app;

/**
 * Compile-time constants.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.obletec.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";

    /** API base URL. */
    public static final String API_BASE_URL = "https://api.tuner-service.example/";

    /** Whether analytics go through Firebase. */
    public static final boolean USE_FIREBASE = false;

    public static final boolean LOGCAT_ANALYTICS = DEBUG;
}
