/*
 * Implements the update interface against the fir.im API. installNewAgent stores the caller's
 * handler and requests the app list for the configured token. The reply reaches mGetAppIdHandler,
 * which searches it with getAppId. Each matching entry starts an InstallNewVersionThread on that
 * app's install address, which sends its InstallResult to the stored handler. When the reply is
 * null, not a JSON array, or holds no match, a result with download id -1 is sent there instead.
 * The stored handlers and context are static fields, so each new instance or call replaces them
 * for every instance.
 */
package com.calrelix.pcp.version;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirUpdate implements UpdateFactoty {
    private static Handler mGetInfoHandler;
    private static Handler mInstallHandler;
    private static Context mContext;
    /**
     * %s is filled with the app's id taken from the app list.
     */
    private final String FIR_INSTALL_URL = "https://fir.im/api/v2/app/install/%s";
    /**
     * The token from VersionUpdateUtil.getFirToken is appended directly after "token=".
     */
    private final String FIR_GET_ALL_APP = "https://fir.im/api/v2/app/mine?token=";

    /**
     * Parses a version reply into a CheckVersionResult, which is null when the reply was null, and
     * passes it on to mGetInfoHandler.
     */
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

    /**
     * Built with no looper argument, so it runs on the looper of the thread that created this
     * object; GetAppInfoThread posts to it from its worker thread.
     */
    private Handler mGetAppIdHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VersionConstants.MSG_RETURN_APP_ID_RESULT:
                    boolean getMyAppSuccess = false;
                    String tempStr = (String) msg.obj;
                    if (tempStr != null) {
                        getMyAppSuccess = getAppId(tempStr);
                    }

                    // On success nothing is sent here; the install thread sends the result later.
                    if (!getMyAppSuccess) {
                        InstallResult result = new InstallResult();
                        result.mDownloadId = -1;
                        mInstallHandler.obtainMessage(VersionConstants.MSG_RETURN_INSTALL_RESULT, result).sendToTarget();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public FirUpdate(Context pContext) {
        mContext = pContext;
    }

    /**
     * Reads only the first array element. A parse error is printed and the partly filled object is
     * still returned, never null. For example, the empty array "[]" makes get(0) throw
     * JSONException, so no fields are set.
     */
    private CheckVersionResult convertJson(String pJson) {
        CheckVersionResult appInfo = new CheckVersionResult();

        try {
            JSONArray jsonObjectArray = new JSONArray(pJson);
            JSONObject jsonObject = (JSONObject)jsonObjectArray.get(0);
            appInfo.setLatestVersion(jsonObject.getInt("version"));
            appInfo.setDescription(jsonObject.getString("changelog"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return appInfo;
    }

    @Override
    public void getAppInfo(Handler pGetInfoHandler) {
    }

    @Override
    public void installNewAgent(Handler pHandler) {
        // Must be set before queryAppId, because both the failure path and the install thread
        // report to it.
        mInstallHandler = pHandler;
        queryAppId();
    }

    private void queryAppId() {
        GetAppInfoThread getAppInfoThread = new GetAppInfoThread(FIR_GET_ALL_APP + VersionUpdateUtil.getFirToken(),
                VersionConstants.HTTP_GET_METHOD,
                mGetAppIdHandler,
                VersionConstants.MSG_RETURN_APP_ID_RESULT);
        getAppInfoThread.start();
    }

    private void installNew(String pAppId) {
        InstallNewVersionThread installThread = new InstallNewVersionThread(String.format(FIR_INSTALL_URL, pAppId),
                VersionConstants.HTTP_GET_METHOD,
                mContext,
                mInstallHandler);
        installThread.start();
    }

    /**
     * Each match starts its own install thread, so two matching entries start two downloads. If a
     * JSONException comes after a match, that download has already started and true is still
     * returned.
     */
    private boolean getAppId(String pJson) {
        boolean sucess = false;

        try {
            JSONArray jsonArray = new JSONArray(pJson);
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                // getString throws if an entry lacks appid, and the catch then ends the scan.
                if(jsonObject.getString("appid").equals("com.elvazo.pcp.parent")) {
                    sucess = true;
                    String appId = jsonObject.getString("id");
                    installNew(appId);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sucess;
    }
}
