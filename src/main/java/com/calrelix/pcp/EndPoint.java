package com.calrelix.pcp;

/**
 * The MDM and push server host of this build, and the distribution channels a build flavor names.
 */
public class EndPoint {

    public enum ChannelID {
        INTERNET, CMCC
    }

    private static final String END_POINT = "portal.example";

    public static String getEndPoint() {
        return END_POINT;
    }
}
