/*
 * Runs one HTTP request on a background thread and delivers the reply to a Handler. The request
 * writes mParam as the request body with the given method and the shared timeouts. On a 200
 * response it reads the whole body into a String. In every case it then posts that String, or null
 * on a non-200 code or an IOException, as MSG_RETURN_APP_ID_RESULT.
 */
package com.calrelix.pcp.version;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostThread extends Thread{

    private String mUrl;
    private String mParam;
    private String mRequestType;
    private Handler mHandler;
    PostThread(String pUrl,String pParam,String pRequestType,Handler pHandler) {
        this.mUrl = pUrl;
        this.mParam = pParam;
        this.mRequestType = pRequestType;
        this.mHandler = pHandler;
    }

    @Override
    public void run() {
        PrintWriter printWriter = null;
        String responce = null;
        HttpURLConnection connection = null;
        try {
            URL realUrl = new URL(mUrl);
            connection = (HttpURLConnection) realUrl.openConnection();
            connection.setConnectTimeout(VersionConstants.DEFAULT_CONNECT_TIMEOUT);
            connection.setReadTimeout(VersionConstants.DEFAULT_READ_TIMEOUT);
            connection.setRequestMethod(mRequestType);
            connection.setDoInput(true);
            // Turns on a request body so mParam can be written to it.
            connection.setDoOutput(true);
            // Getting the output stream opens the connection, so the later connect() adds no new
            // step.
            printWriter = new PrintWriter(connection.getOutputStream());
            printWriter.print(mParam);
            printWriter.flush();
            Log.e(VersionConstants.TAG,"murl:"+mUrl);
            connection.connect();
            int responseCode = connection.getResponseCode();
            Log.e(VersionConstants.TAG,"response code :"+responseCode);
            if(responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                // Copies the body in 1024-byte chunks until read returns -1, which marks the end
                // of the stream.
                while ((len = inputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                inputStream.close();
                // Decodes with the platform default charset.
                responce = new String(bos.toByteArray());
                Log.e(VersionConstants.TAG,"responce:"+responce);
            }
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (printWriter != null) {
                printWriter.close();
            }
        }
        // Sent after success and after failure alike, always under the app-id message code;
        // receivers treat a null reply as failure.
        mHandler.obtainMessage(VersionConstants.MSG_RETURN_APP_ID_RESULT,responce).sendToTarget();
    }
}
