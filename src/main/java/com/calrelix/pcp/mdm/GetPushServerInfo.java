/*
 * Fetches the push server address for this device with a GET to a URL supplied by the caller, and
 * stores the returned IP and port in Configuration. genGetRequest builds the request, and
 * internalProcessResponse turns the response text into a ResultObj. That result carries a parse or
 * null error code, the server's own error code, or RESULT_DONE.
 */
package com.calrelix.pcp.mdm;

import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.calrelix.pcp.http.GetRequest;
import com.calrelix.pcp.parent.Configuration;

public class GetPushServerInfo extends TransInfo {

    private static final String PARAM_DEVICE_ID = "device_id";

    private String mPushAssignServer;

    public GetPushServerInfo(final Handler handler, final String pushAssignServerUrl) {
        // http method 0 (GET), cache policy 3
        super(0, handler, 3);
        mPushAssignServer = pushAssignServerUrl;
    }

    @Override
    public GetRequest genGetRequest() {
        GetRequest getRequest = new GetRequest(mPushAssignServer);
        // The device id is read from Configuration each time the request is built, not when the
        // object is constructed.
        getRequest.appendParam(PARAM_DEVICE_ID, Configuration.getDeviceUuid());

        return getRequest;
    }

    @Override
    public ResultObj internalProcessResponse(final String resp) {
        ResultObj obj;
        Gson gson = new Gson();
        GetPushServerInfoResultBean resultBean = null;
        try {
            resultBean = gson.fromJson(resp, GetPushServerInfoResultBean.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            obj = new ResultObj(TransHelper.RESULT_ERR_SVR_JOSON_SYNTAX_EXCEPTION, null);
            return obj;
        }

        // Gson returns null for an empty body, which lands here rather than in the catch.
        if (resultBean == null) {
            obj = new ResultObj(TransHelper.RESULT_ERR_NULL_POINTER_EXCEPTION, null);
        } else {
            if (resultBean.getErrorCode() != 0) {
                obj = new ResultObj(resultBean.getErrorCode(), resultBean);
            } else {
                // Only a zero error code updates the stored push server. A non-zero code is passed
                // straight through as the result code, with the bean attached.
                Configuration.setPushServerUrl(resultBean.getIp(), resultBean.getPort());
                obj = new ResultObj(TransHelper.RESULT_DONE, resultBean);
            }
        }

        return obj;
    }
}
