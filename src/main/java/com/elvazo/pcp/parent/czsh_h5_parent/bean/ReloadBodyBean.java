package com.elvazo.pcp.parent.czsh_h5_parent.bean;

/**
 * The body of the push command "reload".
 */
public class ReloadBodyBean {
    //Whether the message center shows the new content
    public boolean show;
    //What to reload, e.g. advert
    public String dataType;
}
