/*
 * Defines app-wide constants. They include web page URLs under one HTTPS root taken from EndPoint,
 * format strings for logging in with an access token or an app token, and the default heartbeat
 * period. There are also intent extra keys, command names, and the notification type keys that
 * CancelNotification passes to PcpService.removeNotify.
 */
package com.calrelix.pcp.parent;

import com.calrelix.pcp.EndPoint;

public class Constant {

    /**
     * Fixed when Constant is first loaded, and every URL below is built from IP_ADDR at that
     * moment.
     */
    public static final String IP_ADDR = EndPoint.getEndPoint();
    public static final String PUSH_IP_ADDR = EndPoint.getEndPoint();

    public static final String URL_ROOT = "https://" + IP_ADDR + "/";
    public static final String URL_WELCOME = URL_ROOT + "welcome.html";
    public static final String URL_LOGIN = URL_ROOT + "login.html";
    public static final String URL_CHPWD = URL_ROOT + "html/user/setpwd.html";
    public static final String URL_INDEX = URL_ROOT + "index.html";

    /**
     * Fill with String.format; for example, token "t1" gives the root followed by
     * "login.html?accessToken=t1", with the token inserted as given and no URL encoding.
     */
    public static final String FMT_URL_LOGIN_WITH_TOKEN = URL_ROOT + "login.html?accessToken=%s";
    public static final String FMT_URL_LOGIN_WITH_APPTOKEN = URL_ROOT + "login.html?encryptToken=%s";

    public static final String DEFAULT_URL = "http://cn.bing.com/search?q=bach+site%3Apan.baidu.com";

    /**
     * 180000 ms, or three minutes, equal to Configuration.getHeartBeatPeriod().
     */
    public static final int DEFAULT_HEART_BEAT_PERIOD = 3 * 60 * 1000;

    /**
     * key of device uuid
     */
    public static final String DEVICE_UUID = "deviceUuid";

    /**
     * key of access token
     */
    public static final String EXTRA_ACCESS_TOKEN = "token";
    public static final String EXTRA_APP_TOKEN = "appToken";

    public static final String EXTRA_LOAD_URL = "extra:load_url";

    public static final String CMD_FINISH = "finish";
    public static final String CMD_LOAD = "load";

    public static final String NOTIFICATION_CHILD_DEVICE = "notification_child_device";
    public static final String NOTIFICATION_TYPE = "notification_type";

    /**
     * These strings are the type keys CancelNotification passes to PcpService.removeNotify, so
     * changing one changes which notifications get cleared.
     */
    public static final String NOTIFICATION_TYPE_NEW_APP = "applyApp";
    public static final String NOTIFICATION_TYPE_WEBSITE = "applyWebsite";
    public static final String NOTIFICATION_TYPE_EXCEPTION = "exception";
    public static final String NOTIFICATION_TYPE_NORMAL = "message";
    public static final String NOTIFICATION_TYPE_LOCATION_CHANGED = "locationEvent";
}
