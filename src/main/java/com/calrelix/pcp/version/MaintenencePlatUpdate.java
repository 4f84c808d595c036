/*
 * Implements the update interface against the app's own server. getAppInfo requests the latest
 * version for this package and OS on a GetAppInfoThread. mHandler parses the reply into a
 * CheckVersionResult, keeps its fileUuid, and passes the result to the caller's handler.
 * installNewAgent then starts an InstallNewVersionThread on an address chosen by the update type.
 * For the dev type, getAppInfo must have completed first to supply the file id.
 */
package com.calrelix.pcp.version;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintenencePlatUpdate implements UpdateFactoty {
    private static Handler mGetInfoHandler;
    private static Context mContext;
    private static String mFileUuid;
    /**
     * The two %s are filled with the package name and VersionConstants.CLIENT_OS_VERSION.
     */
    private final String MAINTENENCE_GET_APP_INFO_URL = "pcp-ops/v1/clientApps/latest_version?packageName=%s&os=%s";
    private final String MAINTENENCE_INSTALL_URL = "resources/api/v1/download/guest?uuid=";
    private final String CMCC_INSTALL_URL = "https://downloads.example/apps/jzsh_jz.apk";

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VersionConstants.MSG_RETURN_VERSION_RESULT:
                    String tempStr = (String) msg.obj;
                    CheckVersionResult result = null;
                    if (tempStr != null) {
                        result = convertJson(tempStr);
                    }

                    mGetInfoHandler.obtainMessage(VersionConstants.MSG_RETURN_VERSION_RESULT, result).sendToTarget();
                    break;
                default:
                    break;
            }
        }
    };

    public MaintenencePlatUpdate(Context pContext) {
        mContext = pContext;
    }

    /**
     * The dev type builds the server download address from the stored file id. If no version reply
     * has been parsed yet, string concatenation puts the text "null" in place of the id. The CMCC
     * type uses a fixed address, and any other type yields null.
     */
    private String getDownloadUrl() {
        if (VersionUpdateUtil.getUpdateType() == VersionConstants.DEV_TYPE) {
            return VersionUpdateUtil.getServerUrl() + MAINTENENCE_INSTALL_URL + mFileUuid;
        } else if (VersionUpdateUtil.getUpdateType() == VersionConstants.CMCC_TYPE) {
            return CMCC_INSTALL_URL;
        } else {
            return null;
        }
    }

    /**
     * Keys are read in order, so a missing key stops there: a reply without fileUuid keeps the
     * earlier mFileUuid and leaves forceUpdate unset. A parse error is printed and the partly
     * filled result is still returned.
     */
    private CheckVersionResult convertJson(String pResponce) {
        CheckVersionResult appInfo = new CheckVersionResult();

        try {
            JSONObject jsonObject = new JSONObject(pResponce);
            appInfo.setLatestVersion(jsonObject.getInt("latestVersion"));
            appInfo.setDescription(jsonObject.getString("info"));
            // Static, so the id carries across instances until the next parsed reply.
            mFileUuid = jsonObject.getString("fileUuid");
            appInfo.setForceUpdate(jsonObject.getInt("forceUpdate"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return appInfo;
    }

    @Override
    public void getAppInfo(Handler pGetInfoHandler) {
        // Static, so the latest call's handler receives every later version result.
        mGetInfoHandler = pGetInfoHandler;
        // The server address and the path are joined before formatting, so the two %s are filled
        // across the whole address.
        GetAppInfoThread getAppInfoThread = new GetAppInfoThread(
                String.format(VersionUpdateUtil.getServerUrl() + MAINTENENCE_GET_APP_INFO_URL,
                        mContext.getPackageName(), VersionConstants.CLIENT_OS_VERSION),
                VersionConstants.HTTP_GET_METHOD,
                mHandler,
                VersionConstants.MSG_RETURN_VERSION_RESULT);
        getAppInfoThread.start();
    }

    @Override
    public void installNewAgent(Handler pHandler) {
        InstallNewVersionThread mThread = new InstallNewVersionThread(getDownloadUrl(),
                VersionConstants.HTTP_GET_METHOD,
                mContext,
                pHandler);
        mThread.start();
    }
}
