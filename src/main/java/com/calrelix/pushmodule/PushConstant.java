/*
 * Shared constants: preference file and key names, timing values in milliseconds, and the what
 * codes of handler messages.
 */
package com.calrelix.pushmodule;

public class PushConstant {

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000.
     */
    public static final int FREQUENCY_UPDATE_PUSH_CLIENT_RULE = 86400000;
    public static final String PUSH_SREVER_URL = "push_server_url";
    public static final String UPDATE_PUSH_SERVER_URL = "update_push_server_url";
    public static final int RETRY_DELAY = 30*1000;
    public static final String UPDATE_PUSH_URL_TIME = "last_update_push_url_time";
    public static final int MESSAGE_ID_CONNECT = 0;
    public static final String PUSH_SHAREPRE_NAME = "calrelix_push_sharepre";
    public static final String DEVICE_UUID = "device_uuid";
    public static final int PUSH_MESSAGE_SENT_TIME = 1*60*1000;
    public static final long DEFAULT_HEART_BEAT_PERIOD = 2*60*1000;
    /**
     * 3 * 10 * 1000 is 30 seconds, used for connect and ping timeouts and for the retry after a
     * timeout.
     */
    public static final long PUSH_TIME_OUT_PERIOD = 3*10*1000;
    public static final long MAX_RETRY_TIME = 10;
    /**
     * Codes 0 to 4 are socket events posted to mPushHandler; codes 5 to 8 are timer messages on
     * mHandler.
     */
    public static final int MSG_WEBSOCKET_OPEN = 0;
    public static final int MSG_WEBSOCKET_CLOSE = 1;
    public static final int MSG_WEBSOCKET_MESSAGE = 2;
    public static final int MSG_WEBSOCKET_PONG = 3;
    public static final int MSG_WEBSOCKET_ERROR = 4;
    public static final int MSG_CONNECT_PUSH_RETRY = 5;
    public static final int MSG_UPGRADE_PUSH_CLIENT_URL = 6;
    public static final int MSG_PING_CHECK = 7;
    public static final int MSG_CONNECT_PUSH_TIMEOUT = 8;
}
