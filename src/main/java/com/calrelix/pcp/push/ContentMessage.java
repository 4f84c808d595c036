package com.calrelix.pcp.push;

/**
 * A message to show: subject and content, its notification type (applyApp, applyWebsite,
 * exception, message, locationEvent) and param, the child device it is about.
 */
public class ContentMessage {
    private String subject;
    private String content;
    private String type;
    private String param;

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public String getType() {
        return type;
    }

    public String getParam() {
        return param;
    }

    @Override
    public String toString() {
        return "ContentMessage{subject=" + subject + ", content=" + content + ", type=" + type
                + ", param=" + param + "}";
    }
}
