/*
 * Sends the device uuid and account to the same update_token endpoint that login uses. Its method
 * code 5 makes NetworkThread send the request as a DELETE that carries the form parameters. The
 * reply is parsed into a LoginResultBean and mapped to a ResultObj exactly as login does: a parse
 * failure, a null body, the server's error code, or RESULT_DONE.
 */
package com.calrelix.pcp.mdm;

import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.calrelix.pcp.http.PostRequest;
import com.calrelix.pcp.parent.Configuration;
import com.calrelix.pcp.parent.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class LogoutTransInfo extends TransInfo {
    private static final String PARAM_DEVICE_UUID = "deviceUuid";
    private static final String PARAM_ACCOUNT = "account";
    private static final String PARAM_DEVICE_OS = "os";

    private String mDeviceUuid;
    private String mAccount;

    public LogoutTransInfo(final Handler handler, final String deviceUuid, final String account) {
        // http method 5 (DELETE), cache policy 2
        super(5, handler, CACHE_POLICY_NO_STORE);

        mDeviceUuid = deviceUuid;
        mAccount = account;
    }

    @Override
    public PostRequest genPostRequest() {
        // Built as a PostRequest even though it is sent as a DELETE, because NetworkThread calls
        // genPostRequest for method 5 and passes its URL and parameters to sendHttpDelete.
        PostRequest r = new PostRequest(Configuration.getMDMServerUrl() + "pcp/v1/parent_client/update_token");
        List<BasicNameValuePair> params = new ArrayList<>();
        Util.log("TRANSINFO", "<<< LOGOUT transinfo: uuid:" + mDeviceUuid + ", account:" + mAccount);
        // Only uuid and account are sent; unlike login there is no os, model, version or brand.
        params.add(new BasicNameValuePair(PARAM_DEVICE_UUID, mDeviceUuid));
        params.add(new BasicNameValuePair(PARAM_ACCOUNT, mAccount));
        r.appendParams(params);
        return r;
    }

    @Override
    public ResultObj internalProcessResponse(final String resp) {
        ResultObj obj;
        Gson gson = new Gson();
        LoginResultBean resultBean = null;
        try {
            // Reuses LoginResultBean as the Gson target, so the reply shape is the same as for
            // login.
            resultBean = gson.fromJson(resp, LoginResultBean.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            obj = new ResultObj(TransHelper.RESULT_ERR_SVR_JOSON_SYNTAX_EXCEPTION, null);
            return obj;
        }

        Log.d("PCP", "login ret: " + resultBean);
        if (resultBean == null) {
            obj = new ResultObj(TransHelper.RESULT_ERR_NULL_POINTER_EXCEPTION, null);
        } else {
            // A non-zero server code is passed through as the result code with the bean attached;
            // zero becomes RESULT_DONE.
            if (resultBean.getErrorCode() != 0) {
                obj = new ResultObj(resultBean.getErrorCode(), resultBean);
            } else {
                obj = new ResultObj(TransHelper.RESULT_DONE, resultBean);
            }
        }

        return obj;
    }
}
