package com.elvazo.pcp.parent.czsh_h5_parent.bean;

/**
 * The body of a "message" whose action is app.
 */
public class AppActionBodyBean {
    public Param param;

    public static class Param {
        //upgrade, child, app or website
        public String module;
        //The child device UUID
        public String deviceId;
    }
}
