/*
 * Looks up this app on the Pgyer service and starts downloading its latest build. installNewAgent
 * saves the caller's Handler and posts the account keys to the published-apps endpoint through a
 * PostThread. The reply comes back to mGetAppIdHandler, and getAppId scans the app list for a
 * fixed identifier. On a match, installNew builds a GET install URL from that entry's appKey and
 * hands it to InstallNewVersionThread. If nothing matches, an InstallResult with download id -1
 * goes to the saved Handler instead. mHandler turns a version reply into a CheckVersionResult and
 * forwards it to mGetInfoHandler.
 */
package com.calrelix.pcp.version;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PgyerUpdate implements UpdateFactoty {
    private final String API_KEY = "_api_key";
    private final String PGY_GET_APP_INFO_URL = "https://www.pgyer.com/apiv1/app/view";
    private final String PGY_INSTALL_URL = "https://www.pgyer.com/apiv1/app/install?";
    private final String PGY_GET_ALL_APP = "https://www.pgyer.com/apiv1/user/listMyPublished";
    private final String U_KEY = "uKey";
    private static final String APP_KEY = "aKey";
    private Handler mHandler;
    /**
     * Static, so the value is shared by every instance of this class.
     */
    private static Handler mGetInfoHandler;
    private static Handler mInstallHandler;
    private static Context mContext;
    private Handler mGetAppIdHandler;

    public PgyerUpdate(Context pContext) {
        // A no-argument Handler binds to the Looper of the thread that runs this constructor, so
        // it must be built on a thread that has one, such as the main thread; replies are then
        // handled there.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == VersionConstants.MSG_RETURN_VERSION_RESULT) {
                    String responce = (String) msg.obj;
                    CheckVersionResult appInfo = null;
                    if (responce != null) {
                        appInfo = convertJson(responce);
                    }
                    // A null response sends a null result, while a reply that fails to parse still
                    // sends a CheckVersionResult.
                    mGetInfoHandler.obtainMessage(VersionConstants.MSG_RETURN_VERSION_RESULT,appInfo).sendToTarget();
                }
            }
        };
        mGetAppIdHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == VersionConstants.MSG_RETURN_APP_ID_RESULT) {
                    String responce = (String) msg.obj;
                    boolean getAppIdSuccess = false;
                    if (responce != null) {
                        getAppIdSuccess = getAppId(responce);
                    }
                    // Only failure is reported here; on success getAppId has already started the
                    // install thread, which reports to mInstallHandler itself.
                    if(!getAppIdSuccess){
                        InstallResult result = new InstallResult();
                        result.mDownloadId = -1;
                        mInstallHandler.obtainMessage(VersionConstants.MSG_RETURN_INSTALL_RESULT,result).sendToTarget();
                    }
                }
            }
        };
        // The field is static, so each new instance replaces the context used by all of them.
        mContext = pContext;
    }

    @Override
    public void getAppInfo(Handler pGetInfoHandler) {
    }

    @Override
    public void installNewAgent(Handler pHandler) {
        // This must be stored before the query starts, because both the failure path and
        // installNew read it when the reply arrives.
        mInstallHandler = pHandler;
        queryAppId();
    }

    /**
     * A JSONException part way through returns the object with only the fields set so far; for
     * example, if "appUpdateDescription" is missing, the version is set and the description keeps
     * its default.
     */
    private CheckVersionResult convertJson(String pJson){
        CheckVersionResult appInfo = new CheckVersionResult();
        try {
            JSONObject object = new JSONObject(pJson);
            object = object.getJSONObject("data");
            appInfo.setLatestVersion(object.getInt("appVersion"));
            appInfo.setDescription(object.getString("appUpdateDescription"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appInfo;
    }

    private void queryAppId() {
        // Builds a form body such as "uKey=<u>&_api_key=<k>" with the values inserted as they are,
        // without URL encoding.
        String param = U_KEY + "=" + VersionUpdateUtil.getPgyerUKey() + "&" + API_KEY + "=" + VersionUpdateUtil.getPgyerApiKey();
        PostThread postThread = new PostThread(PGY_GET_ALL_APP, param, VersionConstants.HTTP_POST_METHOD, mGetAppIdHandler);
        postThread.start();
    }

    private void installNew(String pAppId) {
        String url = PGY_INSTALL_URL+"aKey="+pAppId+"&_api_key="+ VersionUpdateUtil.getPgyerApiKey();
        InstallNewVersionThread mThread = new InstallNewVersionThread(url, VersionConstants.HTTP_GET_METHOD,mContext,mInstallHandler);
        mThread.start();
    }

    /**
     * @return true means found
     */
    private boolean getAppId(String pJson) {
        // Returns true only when a matching entry was found and its install was started.
        boolean sucess = false;
        try {
            JSONObject dataObject = new JSONObject(pJson);
            dataObject = dataObject.getJSONObject("data");
            JSONArray jArray = dataObject.getJSONArray("list");
            // The first match wins; the break stops the scan so only one install thread starts.
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject appObject = (JSONObject) jArray.get(i);
                String packageName = appObject.getString("appIdentifier");
                if (packageName.equals("com.elvazo.pcp.parent")) {
                    sucess = true;
                    Log.e("example_dev", "appkey:" + appObject.getString("appKey"));
                    installNew(appObject.getString("appKey"));
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sucess;
    }

}
