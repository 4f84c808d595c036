/*
 * Builds a GET url by appending URL-encoded query parameters to the base url; HttpClient also uses
 * encode for its form bodies, so query strings and form bodies are encoded the same way.
 */
package com.calrelix.pcp.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A GET: the url with its query parameters, and optional headers.
 */
public class GetRequest {
    public Map<String, String> mHeaders;

    private final StringBuilder mUrl;

    public GetRequest(String url) {
        mUrl = new StringBuilder(url);
    }

    public void appendParam(String name, String value) {
        mUrl.append(mUrl.indexOf("?") < 0 ? '?' : '&')
                .append(encode(name)).append('=').append(encode(value));
    }

    public String getRequestUrl() {
        return mUrl.toString();
    }

    static String encode(String value) {
        try {
            // A null value is encoded as an empty string, so appendParam("k", null) adds "k=".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "GET " + mUrl;
    }
}
