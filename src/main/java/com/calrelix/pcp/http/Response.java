package com.calrelix.pcp.http;

/**
 * The status code and body of an answered request.
 */
public class Response {
    private final int mStatusCode;
    private final String mBody;

    public Response(int statusCode, String body) {
        mStatusCode = statusCode;
        mBody = body;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getBody() {
        return mBody;
    }
}
