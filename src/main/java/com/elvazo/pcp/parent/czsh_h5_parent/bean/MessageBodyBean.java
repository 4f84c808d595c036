package com.elvazo.pcp.parent.czsh_h5_parent.bean;

/**
 * The body of the push command "message".
 */
public class MessageBodyBean {
    //Whether the message center shows the message
    public boolean show;
    //app, link or no
    public String action;
    public String title;
    public String content;
}
