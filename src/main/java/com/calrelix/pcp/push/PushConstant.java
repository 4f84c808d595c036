/*
 * Holds push constants: a message id for connecting and two timings in milliseconds.
 */
package com.calrelix.pcp.push;

public class PushConstant {
    public static final int MESSAGE_ID_CONNECT = 0;

    //1 minute
    public static final int PING_DELAY_TIME = 60000;

    /**
     * 60000 ms, the same one minute as the ping delay.
     */
    public static final int PUSH_MESSAGE_SENT_TIME = 60000;
}
