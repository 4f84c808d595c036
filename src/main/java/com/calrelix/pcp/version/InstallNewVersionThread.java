/*
 * Checks on a worker thread that a download address answers with HTTP 200. If it does, the thread
 * hands that same address to DownloadManager under a fixed APK file name. Either way it then posts
 * MSG_RETURN_INSTALL_RESULT to the handler with an InstallResult. The result holds the
 * DownloadManager id, or -1 when the check failed.
 */
package com.calrelix.pcp.version;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class InstallNewVersionThread extends Thread {
    private String mUrl;
    private String mHttpMethod;
    private Handler mHandler;
    private Context mContext;

    /**
     * Package-private, so only classes in this package create it.
     */
    InstallNewVersionThread(String pUrl,
                            String pHttpMethod,
                            Context pContext,
                            Handler pHandler) {
        mUrl = pUrl;
        mHttpMethod = pHttpMethod;
        mContext = pContext;
        mHandler = pHandler;
    }

    @Override
    public void run() {
        HttpURLConnection httpConnection = null;
        long downloadId = -1;
        try {
            URL url = new URL(mUrl);
            httpConnection = (HttpURLConnection)url.openConnection();
            httpConnection.setConnectTimeout(VersionConstants.DEFAULT_CONNECT_TIMEOUT);
            httpConnection.setReadTimeout(VersionConstants.DEFAULT_READ_TIMEOUT);
            httpConnection.setRequestMethod(mHttpMethod);
            // Only the status code of this request is used; its body is never read, and
            // DownloadManager fetches the file again.
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(false);
            Log.e(VersionConstants.TAG, "murl:" + mUrl);
            httpConnection.connect();
            int responseCode = httpConnection.getResponseCode();
            Log.e(VersionConstants.TAG, "response code :" + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Runs only on a 200 status. The file is saved as chengzhangshouhu_parent.apk in
                // the public Downloads directory.
                downloadId = DownloadNewVersion.sendNewDownloadRequest(mUrl,
                                            "chengzhangshouhu_parent.apk",
                                            mContext);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

        // downloadId stays -1 after a non-200 status or an IOException, which marks that no
        // download was queued.
        InstallResult result = new InstallResult();
        result.mDownloadId = downloadId;

        mHandler.obtainMessage(VersionConstants.MSG_RETURN_INSTALL_RESULT, result).sendToTarget();
    }
}
