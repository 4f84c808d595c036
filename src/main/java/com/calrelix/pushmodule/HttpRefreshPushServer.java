package com.calrelix.pushmodule;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class HttpRefreshPushServer {

    public HttpRefreshPushServer() {
    }

    public void refreshIp(final Context pContext, final Handler pHandler) {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(false, 80, 443);
        // Timeout is in milliseconds: 30 * 1000 is 30 seconds.
        asyncHttpClient.setTimeout(30 * 1000);
        String url = UtilPush.getRefreshPushServer(pContext);
        RequestParams params = new RequestParams();
        params.add("device_id", UtilPush.getDeviceUuid(pContext));
        asyncHttpClient.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (responseBody != null) {
                    Gson gson = new Gson();
                    String res = new String(responseBody);
                    ModelIp modelIp = gson.fromJson(res, ModelIp.class);
                    String pushServer = "";
                    if (modelIp.ipAddrs != null && !modelIp.ipAddrs.isEmpty()) {
                        pushServer = "ws://" + modelIp.ipAddrs.get(0) + ":" + modelIp.port + "/websocket";
                    } else {
                        pushServer = "ws://" + modelIp.ip + ":" + modelIp.port + "/websocket";
                    }
                    UtilPush.setPushServer(pContext, pushServer);
                    Message msg = new Message();
                    msg.what = 1;
                    pHandler.sendMessage(msg);
                } else {
                    // An empty stored address makes the keep-alive code ask for a refresh instead
                    // of connecting.
                    UtilPush.setPushServer(pContext , "");
                    Message msg = new Message();
                    msg.what = 0;
                    pHandler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                UtilPush.setPushServer(pContext , "");
                Message msg = new Message();
                msg.what = 0;
                pHandler.sendMessage(msg);
            }
        });
    }
}
