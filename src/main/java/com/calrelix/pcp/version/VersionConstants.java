/*
 * Constants shared by the version-update classes. They cover intent action and extras, Handler
 * message codes, platform ids, HTTP method names and connection timeouts.
 */
package com.calrelix.pcp.version;

public final class VersionConstants {
    public static final String TAG = "version_update";
    public static final String ACTION_UPDATE_CLIENT = "pcp.action.update_client";
    public static final String EXTRA_APP_FILE_UUID = "extra:app_uuid";
    public static final String EXTRA_VERSION_CODE = "extra:version_code";
    public static final String BASE_UPDATE_DOWNLOAD_URL = "http://dev.vendor.example";

    /**
     * 1000*60*60*24 = 86,400,000 ms; this is computed in int arithmetic and fits, since it is
     * below 2^31.
     */
    public static final long CHECK_NEW_VERSION_INTERVAL = 1000 * 60 * 60 * 24; // 1 day
    /**
     * Message codes are distinct so a Handler can filter on msg.what; PostThread always posts with
     * MSG_RETURN_APP_ID_RESULT.
     */
    public static final int MSG_RETURN_VERSION_RESULT = 1000;
    public static final int MSG_RETURN_INSTALL_RESULT = 1001;
    public static final int MSG_RETURN_APP_ID_RESULT = 1002;

    public static final int DEV_TYPE = 1;
    public static final int CMCC_TYPE = 2;

    public static final int CLIENT_OS_VERSION = 51201;

    public static final int PLATEFORM_FIR = 1;
    public static final int PLATEFORM_PGY = 2;
    public static final int PLATEFORM_MAINTENENCE = 3;
    public static final int PLATEFORM_QINIU = 4;
    public static final String HTTP_POST_METHOD = "POST";
    public static final String HTTP_GET_METHOD = "GET";
    /**
     * Milliseconds passed to HttpURLConnection: 10 s to connect and 30 s to read.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    public static final int DEFAULT_READ_TIMEOUT = 30000;
}
