/*
 * Holds the server endpoints and client settings: the MDM server and push-assignment URLs built
 * from Constant.URL_ROOT, the login path, a fixed heartbeat period and a WebSocket push URL that
 * is filled in once an address is known.
 */
package com.calrelix.pcp.parent;

public class Configuration {
    public static final String API_VERSION = "v1";

    public final static String ASSIGN_PUSH_SERVER_URL = Constant.URL_ROOT
            + "push/" + API_VERSION + "/assignServer";

    private static final String MDM_SERVER_URL = Constant.URL_ROOT;

    /**
     * Null until setPushServerUrl runs and again after resetPushServerUrl; the synchronized
     * accessors keep reads and writes consistent across threads.
     */
    private static String sPushServerUrl = null;

    private static final String FMT_PUSH_SERVER_URL = "ws://%s:%s/websocket";

    public final static String RESTFUL_LOGIN_DEVICE = "pcp/" + API_VERSION + "/parent_client/update_token";

    public static String getMDMServerUrl() {
        return MDM_SERVER_URL;
    }

    public static String getMdmToken() {
        return "";
    }

    public synchronized static String getPushServerUrl() {
        return sPushServerUrl;
    }

    public synchronized static void setPushServerUrl(String serverIP, String port) {
        sPushServerUrl = String.format(FMT_PUSH_SERVER_URL, serverIP, port);
    }

    public synchronized static void resetPushServerUrl() {
        sPushServerUrl = null;
    }

    public static long getHeartBeatPeriod() {
        // 3 * 60 * 1000 = 180000 milliseconds, the same value as
        // Constant.DEFAULT_HEART_BEAT_PERIOD.
        return 3 * 60 * 1000; // 3min
    }

    public static String getPushToken() {
        return "";
    }

    public static String getDeviceUuid() {
        return PcpApp.getDeviceUuid();
    }

    /**
     * No separator is added; for example, uuid "abc" and account "p1" give "abcp1".
     */
    public static String getUniqueId() {
        //加上手机标识码和账号，就是为了区分不同家长注册在同一台手机上
        return PcpApp.getDeviceUuid() + PcpApp.mAccount;
    }
}
