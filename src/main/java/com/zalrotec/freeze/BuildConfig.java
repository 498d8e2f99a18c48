package com.zalrotec.freeze;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zalrotec.vpn369tv";
    public static final String BUILD_TYPE = "release";
    public static final String DISK_URL = "https://disk.yandex.ru/d/exampleShare";
    public static final String FLAVOR = "tv";
    public static final boolean IN_APP_PAY = true;
    public static final boolean IS_DEV_BUILD = false;
    public static final boolean SELF_UPDATE = true;
    public static final String UPDATE_URL = "https://updates.example/tv";
    public static final int VERSION_CODE = 29928432;
    public static final String VERSION_NAME = "1.5.1126.2012-tv";
    public static final boolean DEBUG = false;
    public static final boolean IS_TV = true;
    public static final String ROLLOUT_VERSION = "2.0.0";
    public static final String WL_OBJECT_MIRROR_ACCESS_KEY = "";
    public static final String WL_OBJECT_MIRROR_SECRET_KEY = "";
}
