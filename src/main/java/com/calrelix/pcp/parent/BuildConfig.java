package com.calrelix.pcp.parent;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.elvazo.pcp.parent";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "INTERNET_PRO";
    public static final int VERSION_CODE = 239;
    public static final String VERSION_NAME = "1.1.0-I";
}
