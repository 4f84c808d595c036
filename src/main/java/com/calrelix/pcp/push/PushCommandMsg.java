package com.calrelix.pcp.push;

/**
 * A command for the service: {"cmd": "..."}.
 */
public class PushCommandMsg {
    private String cmd;

    public String getCmd() {
        return cmd;
    }

    @Override
    public String toString() {
        return "PushCommandMsg{cmd=" + cmd + "}";
    }
}
