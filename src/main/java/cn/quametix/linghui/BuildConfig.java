package cn.quametix.linghui;

public final class BuildConfig {
    public static final String APPLICATION_ID = "cn.quametix.linghui";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String LUOCI_API_ORIGIN = "https://app.example";
    public static final String LUOCI_OTA_COS_BASE = "https://cdn.example/downloads/app-updates/";
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "2.0.25";
}
