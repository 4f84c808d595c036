package com.calrelix.pcp.http;

/**
 * The request could not be made or answered: no network, host not found, connection refused or
 * broken.
 */
public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
