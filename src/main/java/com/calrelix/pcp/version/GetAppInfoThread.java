/*
 * Performs one HTTP request on a worker thread and posts the response body to a Handler. The
 * caller supplies the address, the method, the target handler and the message what. run reads the
 * whole body of a 200 reply and sends it as the message obj. It sends null for any other status or
 * an IOException, so the receiver must handle null.
 */
package com.calrelix.pcp.version;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetAppInfoThread extends Thread {
    private String mUrl;
    private String mRequestType;
    private Handler mHandler;
    private int mMsgType;

    public GetAppInfoThread(String pUrl,
                            String pRequestType,
                            Handler pHandler,
                            int pMsgType) {
        mUrl = pUrl;
        mRequestType = pRequestType;
        mHandler = pHandler;
        mMsgType = pMsgType;
    }

    @Override
    public void run() {
        String repsonce = null;
        HttpURLConnection httpConnection = null;
        try {
            URL url = new URL(mUrl);
            httpConnection = (HttpURLConnection)url.openConnection();
            httpConnection.setConnectTimeout(VersionConstants.DEFAULT_CONNECT_TIMEOUT);
            httpConnection.setReadTimeout(VersionConstants.DEFAULT_READ_TIMEOUT);
            httpConnection.setRequestMethod(mRequestType);
            Log.e(VersionConstants.TAG, "murl:" + mUrl);
            httpConnection.connect();
            int responseCode = httpConnection.getResponseCode();
            Log.e(VersionConstants.TAG, "response code :" + responseCode);
            // Any other status code leaves the body unread and the result null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = httpConnection.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Reads 1024-byte chunks into memory until read returns -1, so the whole body is
                // held at once.
                byte[] buf = new byte[1024];
                int len = 0;
                while ((len = is.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
                is.close();

                // Decodes the bytes with the platform default charset.
                repsonce = new String(bos.toByteArray());
                Log.e(VersionConstants.TAG, "responce:" + repsonce);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        // Posted after the connection is closed. It is also sent, with null, after a non-200
        // status or an IOException, so the receiver gets an answer then too.
        mHandler.obtainMessage(mMsgType, repsonce).sendToTarget();
    }
}
