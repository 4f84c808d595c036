/*
 * Holds the update configuration in static fields that VersionUpdateManager2 and the platform
 * updaters read. Values are stored as given, with no checks, and must be set before a check runs.
 */
package com.calrelix.pcp.version;

public class VersionUpdateUtil {


    private static int mUpdateType;
    /**
     * Ordered platform constants; index 0 is used first and later entries serve as fallbacks when
     * a platform cannot start a download.
     */
    private static int[] mUpdateArray;
    private static String mServerUrl;
    private static String mFirToken;
    private static String mPgyerApiKey;
    private static String mPgyerUKey;
    private static String mQiniuUrl;

    public static int getUpdateType() {
        return mUpdateType;
    }

    public static void setUpdateType(int pUpdateType) {
        VersionUpdateUtil.mUpdateType = pUpdateType;
    }

    public static String getServerUrl() {
        return mServerUrl;
    }

    public static void setServerUrl(String pServerUrl) {
        VersionUpdateUtil.mServerUrl = pServerUrl;
    }

    public static String getFirToken() {
        return mFirToken;
    }

    public static void setFirToken(String pFirToken) {
        VersionUpdateUtil.mFirToken = pFirToken;
    }

    public static String getPgyerApiKey() {
        return mPgyerApiKey;
    }

    public static void setPgyerApiKey(String pPgyerApiKey) {
        VersionUpdateUtil.mPgyerApiKey = pPgyerApiKey;
    }

    public static String getPgyerUKey() {
        return mPgyerUKey;
    }

    public static void setPgyerUKey(String pPgyerUKey) {
        VersionUpdateUtil.mPgyerUKey = pPgyerUKey;
    }

    public static void setUpdateArray(int[] pArray) {
        mUpdateArray = pArray;
    }

    public static int[] getUpdateArray() {
        return mUpdateArray;
    }

    public static void setQiniuUpdateUrl(String pUrl) {
        mQiniuUrl = pUrl;
    }

    public static String getQiniuUpdateUrl() {
        return mQiniuUrl;
    }
}
