package com.calrelix.pcp.mdm;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calrelix.pcp.http.GetRequest;
import com.calrelix.pcp.http.PostRequest;
import com.calrelix.pcp.http.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * One MDM transaction that NetworkThread runs: its http method (0 GET, 1 POST, 5 DELETE), the
 * request it builds, how it reads the answer, and the handler that gets the ResultObj as
 * Message.obj.
 */
public abstract class TransInfo {
    /**
     * Cache policy bits. REFRESH: always ask the server, even when an answer is kept. NO_STORE:
     * keep no answer. Policy 1 asks the server and keeps the answer, 2 keeps nothing, 3 both.
     */
    public static final int CACHE_POLICY_REFRESH = 1;
    public static final int CACHE_POLICY_NO_STORE = 2;

    private static final int MSG_TRANS_RESULT = 0;

    /**
     * Answers of finished transactions by key index.
     */
    private static final Map<Integer, String> sCache = new HashMap<>();

    int mHttpMethod;
    private Handler mHandler;
    private int mCachePolicy;
    private Integer mKeyIndex;

    public TransInfo(int httpMethod, Handler handler, int cachePolicy) {
        mHttpMethod = httpMethod;
        mHandler = handler;
        mCachePolicy = cachePolicy;
    }

    public GetRequest genGetRequest() {
        return null;
    }

    public PostRequest genPostRequest() {
        return null;
    }

    public abstract ResultObj internalProcessResponse(String resp);

    /**
     * Same method, url and parameters give the same key: the same transaction.
     */
    public synchronized int getKeyIndex() {
        if (mKeyIndex == null) {
            String request = mHttpMethod == 0 ? String.valueOf(genGetRequest()) : String.valueOf(genPostRequest());
            mKeyIndex = (mHttpMethod + " " + request).hashCode();
        }
        return mKeyIndex;
    }

    public boolean isRefresh() {
        return (mCachePolicy & CACHE_POLICY_REFRESH) != 0;
    }

    public boolean hasCacheData() {
        synchronized (sCache) {
            return sCache.containsKey(getKeyIndex());
        }
    }

    public void clearCache() {
        synchronized (sCache) {
            sCache.remove(getKeyIndex());
        }
    }

    public void handleResponse(Response resp) {
        ResultObj obj;
        if (resp != null && resp.getStatusCode() / 100 != 2) {
            obj = new ResultObj(TransHelper.RESULT_ERR_SVR_GENERAL, null);
        } else if (resp == null || TextUtils.isEmpty(resp.getBody())) {
            obj = new ResultObj(TransHelper.RESULT_ERR_NET_NULL_RESP, null);
        } else {
            obj = internalProcessResponse(resp.getBody());
            if (obj.getResultCode() == TransHelper.RESULT_DONE
                    && (mCachePolicy & CACHE_POLICY_NO_STORE) == 0) {
                synchronized (sCache) {
                    sCache.put(getKeyIndex(), resp.getBody());
                }
            }
        }
        reportResult(obj);
    }

    public void reportResult(ResultObj obj) {
        if (mHandler != null) {
            mHandler.sendMessage(Message.obtain(mHandler, MSG_TRANS_RESULT, obj));
        }
    }
}
