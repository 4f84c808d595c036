package com.calrelix.pcp.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * A POST (or a DELETE with a body): the url, the form parameters and optional headers.
 */
public class PostRequest {
    public Map<String, String> mHeaders;
    public List<BasicNameValuePair> mParams = new ArrayList<>();

    private final String mUrl;

    public PostRequest(String url) {
        mUrl = url;
    }

    public void appendParams(List<BasicNameValuePair> params) {
        mParams.addAll(params);
    }

    public String getRequestUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return mUrl + " " + mParams;
    }
}
