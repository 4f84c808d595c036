package com.elvazo.pcp.parent.czsh_h5_parent;

public class PushConstants {

    // The start push service action
    public static final String ACTION_START_PUSH = "com.elvazo.action.START_PUSH_SERVICE";
    // The stop Push service action
    public static final String ACTION_STOP_PUSH = "com.elvazo.push.action.STOP_SERVICE";
    //The message center new message action
    public static final String ACTION_MESSAGE_CENTER_NEW = "com.calrelix.push.action.MESSAGE_CENTER_NEW";
    //The add child device action
    public static final String ACTION_BIND_DEVICE = "com.calrelix.push.action.BIND_DEVICE";

    //The message action
    public static final String ACTION = "action";
    //The message body
    public static final String BODY = "body";
    //The parent account id
    public static final String ACCOUNT = "parent_account";
    //The push command
    public static final String CMD = "cmd";
    //The child device UUID
    public static final String DEVICE_ID = "device_id";
    //The push message type
    public static final String URL_TYPE = "url_type";

    public static class CmdType {
        public static final String MESSAGE = "message";
        public static final String RELOAD = "reload";
    }

    public static class ActionType {
        public static final String APP = "app";
        public static final String LINK = "link";
        public static final String NO = "no";
    }

    public static class AppModule {
        public static final String UPGRADE = "upgrade";
        public static final String CHILD = "child";
        public static final String APP = "app";
        public static final String WEBSITE = "website";
    }

    public static class ReloadType {
        public static final String ADVERT = "advert";
    }
}
