package ru.daldevik.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.daldevik.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 23;
    public static final String VERSION_NAME = "1.0.23";

    public static final String UPDATE_URL = "https://updates.example/api/latest";
    public static final String SHARE_URL = "https://share.example";
    public static final boolean CAN_ASK_ALL_FILES = true;
    public static final boolean HAS_UPDATER = true;
}
