package com.milarel.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.milarel.android";
    public static final String BUILD_TYPE = "private27";
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "1.0.0-private." + VERSION_CODE;
    public static final boolean GHOST_GALAXY_STORE = Boolean.parseBoolean("false");
}
