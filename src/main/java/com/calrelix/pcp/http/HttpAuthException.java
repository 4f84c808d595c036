package com.calrelix.pcp.http;

/**
 * The server refused the credentials (HTTP 401).
 */
public class HttpAuthException extends HttpException {

    public HttpAuthException(String message) {
        super(message);
    }
}
