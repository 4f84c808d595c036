package com.calrelix.pcp.mdm;

/**
 * The assign server's answer: the push server's ip and port.
 */
public class GetPushServerInfoResultBean extends ResultBean {
    private String ip;
    private String port;

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }
}
