/*
 * Sends one blocking request per call over HttpURLConnection: get, post and delete all go through
 * execute. execute applies the headers and token set beforehand, writes any params as a UTF-8 form
 * body and reads the whole answer as text. The headers and token are fields kept between calls, so
 * every later request carries them until they are replaced.
 */
package com.calrelix.pcp.http;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Blocking HTTP calls with HttpURLConnection. A timeout is thrown as SocketTimeoutException, a
 * 401 as HttpAuthException, any other failure to get an answer as HttpException; every other
 * answer is returned as a Response.
 */
public class HttpClient {
    /**
     * Both values are milliseconds; running out of either time surfaces as SocketTimeoutException.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;

    private Map<String, String> mHeaders;
    private String mToken;

    /**
     * The map is stored as given, not copied, so later changes to it reach later requests.
     */
    public void setHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }

    public void setToken(String token) {
        mToken = token;
    }

    /**
     * Null params means no body is written and no Content-Type is set.
     */
    public Response get(String url) throws SocketTimeoutException, HttpException {
        return execute("GET", url, null);
    }

    public Response post(String url, List<BasicNameValuePair> params)
            throws SocketTimeoutException, HttpException {
        return execute("POST", url, params);
    }

    public Response delete(String url, List<BasicNameValuePair> params)
            throws SocketTimeoutException, HttpException {
        return execute("DELETE", url, params);
    }

    private Response execute(String method, String url, List<BasicNameValuePair> params)
            throws SocketTimeoutException, HttpException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            if (mHeaders != null) {
                for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // The token goes out in a header named "token", and only when it is neither null nor
            // empty.
            if (!TextUtils.isEmpty(mToken)) {
                conn.setRequestProperty("token", mToken);
            }
            // An empty list still sends a zero-length body. [("a", "1"), ("b", "x y")] becomes
            // "a=1&b=x+y".
            if (params != null) {
                byte[] body = formBody(params).getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The length is the count of UTF-8 bytes, not characters, which matters for
                // non-ASCII values.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            // A 401 is thrown before any body is read, so callers never get a Response for it.
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new HttpAuthException(method + " " + url + ": " + status);
            }
            // At 400 and above the body comes from the error stream, which may be null; the body
            // is then "".
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            return new Response(status, in == null ? "" : read(in));
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException e) {
            throw new HttpException(e);
        } finally {
            // Runs on every path, including the thrown ones.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String formBody(List<BasicNameValuePair> params) {
        StringBuilder body = new StringBuilder();
        for (BasicNameValuePair param : params) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(GetRequest.encode(param.getName())).append('=')
                    .append(GetRequest.encode(param.getValue()));
        }
        return body.toString();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Always decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
