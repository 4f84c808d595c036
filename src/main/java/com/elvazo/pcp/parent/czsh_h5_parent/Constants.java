package com.elvazo.pcp.parent.czsh_h5_parent;

public class Constants {


    /**
     * The action name to reload the web page
     */
    public static final String ACTION_RELOAD_PAGE = "com.elvazo.action.RELOAD_WEB_PAGE";

    //The shared preferences key
    /**
     * The H5 page current version
     */
    public static final String SP_WEB_VERSION = "h5_web_version";

}
