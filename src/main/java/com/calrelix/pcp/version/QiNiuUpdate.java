/*
 * Installs by passing the fixed download URL from VersionUpdateUtil directly to
 * InstallNewVersionThread with a GET request. There is no lookup step before it, and getAppInfo
 * does nothing.
 */
package com.calrelix.pcp.version;

import android.content.Context;
import android.os.Handler;

public class QiNiuUpdate implements UpdateFactoty {
    /**
     * Static, so the last constructed instance sets the context for all.
     */
    private static Context mContext;

    public QiNiuUpdate(Context pContext) {
        mContext = pContext;
    }

    @Override
    public void getAppInfo(Handler pGetInfoHandler) {
    }

    @Override
    public void installNewAgent(Handler pInstallHandler) {
        InstallNewVersionThread installThread = new InstallNewVersionThread(VersionUpdateUtil.getQiniuUpdateUrl(), VersionConstants.HTTP_GET_METHOD, mContext, pInstallHandler);
        installThread.start();
    }

}
