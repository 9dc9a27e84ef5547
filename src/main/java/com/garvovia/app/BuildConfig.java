package com.garvovia.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.garvovia.app";
    public static final int VERSION_CODE = 169;
    public static final String VERSION_NAME = "1.0.169";
    public static final Boolean SELF_UPDATE = true;
    public static final String HUAWEI_APP_ID = "";
    public static final String BASE_URL = "https://api.example";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
