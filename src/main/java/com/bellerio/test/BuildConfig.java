package com.bellerio.test;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.bellerio.test";
    public static final String AUDIO_BASE_URL = "https://www.focus-app.example/audio/";
    public static final String BASE_URL = "https://www.focus-app.example";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 45;
    public static final String VERSION_NAME = "1.0.45";
}
