/*
 * Sends this device's uuid, account and client details to the server's update_token endpoint as a
 * POST, and reports whether the server accepted them. The constructor captures every value up
 * front, and genPostRequest turns them into form parameters at send time. internalProcessResponse
 * parses the reply into a LoginResultBean and maps it to a ResultObj: a syntax error, a null body,
 * a non-zero server code, or RESULT_DONE.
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

public class LoginTransInfo extends TransInfo {

    private static final String PARAM_DEVICE_UUID = "deviceUuid";
    private static final String PARAM_ACCOUNT = "account";
    private static final String PARAM_DEVICE_OS = "os";
    private static final String PARAM_MODEL = "model";
    private static final String PARAM_APP_VERSION_NAME = "appVersionName";
    private static final String PARAM_BRAND = "brand";

    private String mDeviceUuid;
    private String mAccount;
    private String mModel;
    private String mAppVerName;
    private String mBrand;

    public LoginTransInfo(final Handler handler, final String deviceUuid,
                          final String account, final String model,
                          final String appVerName, final String brand) {
        // http method 1 (POST), cache policy 1
        super(1, handler, CACHE_POLICY_REFRESH);

        mDeviceUuid = deviceUuid;
        mAccount = account;
        mModel = model;
        mAppVerName = appVerName;
        mBrand = brand;
    }

    @Override
    public PostRequest genPostRequest() {
        // The path is appended directly to the MDM server URL, so that URL is expected to end with
        // a slash.
        PostRequest r = new PostRequest(Configuration.getMDMServerUrl()
                + "pcp/v1/parent_client/update_token");
        List<BasicNameValuePair> params = new ArrayList<>();
        Util.log("TRANSINFO", ">>> LOGIN transinfo: uuid:" + mDeviceUuid + ", account:" + mAccount);
        params.add(new BasicNameValuePair(PARAM_DEVICE_UUID, mDeviceUuid));
        params.add(new BasicNameValuePair(PARAM_ACCOUNT, mAccount));
        // os is sent as a fixed value rather than read from the device.
        params.add(new BasicNameValuePair(PARAM_DEVICE_OS, "51201"));
        params.add(new BasicNameValuePair(PARAM_MODEL, mModel));
        params.add(new BasicNameValuePair(PARAM_APP_VERSION_NAME, mAppVerName));
        params.add(new BasicNameValuePair(PARAM_BRAND, mBrand));
        // Parameters are added in this order, and a null field is passed into its
        // BasicNameValuePair as it is.
        r.appendParams(params);
        return r;
    }

    @Override
    public ResultObj internalProcessResponse(final String resp) {
        ResultObj obj;
        Gson gson = new Gson();
        LoginResultBean resultBean = null;
        try {
            // A reply that is not valid JSON, or does not fit the bean, ends here with the
            // syntax-error code and no bean.
            resultBean = gson.fromJson(resp, LoginResultBean.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            obj = new ResultObj(TransHelper.RESULT_ERR_SVR_JOSON_SYNTAX_EXCEPTION, null);
            return obj;
        }

        Log.d("PCP", "login ret: " + resultBean);
        // An empty body makes Gson return null, which is reported as the null-pointer code.
        if (resultBean == null) {
            obj = new ResultObj(TransHelper.RESULT_ERR_NULL_POINTER_EXCEPTION, null);
        } else {
            // A non-zero server code becomes the result code itself, so server codes and
            // TransHelper codes share the same field. Zero maps to RESULT_DONE, which is also 0.
            if (resultBean.getErrorCode() != 0) {
                obj = new ResultObj(resultBean.getErrorCode(), resultBean);
            } else {
                obj = new ResultObj(TransHelper.RESULT_DONE, resultBean);
            }
        }

        return obj;
    }
}
